/*
 * Fixes the USB packet size limit, 65535 unless the properties file loads and sets
 * usb.max_packet_size, and builds packets from an outgoing message or received bytes through
 * DmtpPacket.
 */
package com.zalsalin.dmtp;

import com.zalsalin.dmtp.util.PropertiesHelper;

import java.nio.ByteBuffer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UsbDmtpPacket extends DmtpPacket
{
    private static final Log log = LogFactory.getLog( UsbDmtpPacket.class );
    public static int MAX_PACKET_SIZE = 65535;

    static {
        PropertiesHelper ph = new PropertiesHelper();
        if ( ph.load( properties_file ) ) {
            // WindowsUsbDevice sizes its direct output buffer from this value.
            MAX_PACKET_SIZE = ph.getIntValue( "usb.max_packet_size", MAX_PACKET_SIZE );
            log.info( "usb.max_packet_size = " + MAX_PACKET_SIZE );
        }
    }

    public UsbDmtpPacket( DeviceMessage msg )
    {
        super( msg );
    }

    public UsbDmtpPacket( ByteBuffer data )
    {
        super( data );
    }    

    public int maxUserDataSize()
    {
        return MAX_PACKET_SIZE - DMTP_HEAD_SIZE;
    }
    
}
