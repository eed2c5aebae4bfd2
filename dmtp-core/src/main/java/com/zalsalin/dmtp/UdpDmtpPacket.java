/*
 * Fixes the UDP packet size limit, 1024 unless the properties file loads and sets
 * udp.max_packet_size, and builds packets from an outgoing message or a received datagram's buffer
 * through DmtpPacket.
 */
package com.zalsalin.dmtp;

import com.zalsalin.dmtp.util.PropertiesHelper;

import java.nio.ByteBuffer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UdpDmtpPacket extends DmtpPacket
{
    private static final Log log = LogFactory.getLog( UdpDmtpPacket.class );
    public static int MAX_PACKET_SIZE = 1024;

    static {
        PropertiesHelper ph = new PropertiesHelper();
        if ( ph.load( properties_file ) ) {
            // Read before UdpDevice sizes outData, so outgoing datagrams follow the configured
            // limit.
            MAX_PACKET_SIZE = ph.getIntValue( "udp.max_packet_size", MAX_PACKET_SIZE );
            log.info( "udp.max_packet_size = " + MAX_PACKET_SIZE );
        }
    }

    public UdpDmtpPacket( DeviceMessage msg )
    {
        super( msg );        
    }

    public UdpDmtpPacket( ByteBuffer inBuffer )
    {
        super( inBuffer );        
    } 

    public int maxUserDataSize()
    {
        return MAX_PACKET_SIZE - DMTP_HEAD_SIZE;
    }   
}
