/*
 * Fixes the TCP packet size limit, 65535 unless the properties file loads and sets
 * tcp.max_packet_size, and builds packets from an outgoing message or a stream through DmtpPacket.
 */
package com.zalsalin.dmtp;

import com.zalsalin.dmtp.util.PropertiesHelper;

import java.io.DataInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TcpDmtpPacket extends DmtpPacket
{
    private static final Log log = LogFactory.getLog( TcpDmtpPacket.class );
    public static int MAX_PACKET_SIZE = 65535;

    static {
        // Runs once at class load, before TcpDevice reads MAX_PACKET_SIZE for its buffer.
        PropertiesHelper ph = new PropertiesHelper();
        if ( ph.load( properties_file ) ) {
            MAX_PACKET_SIZE = ph.getIntValue( "tcp.max_packet_size", MAX_PACKET_SIZE );
            log.info( "tcp.max_packet_size = " + MAX_PACKET_SIZE );
        }
    }

    public TcpDmtpPacket( DeviceMessage msg )
    {
        super( msg );
    }

    public TcpDmtpPacket( DataInputStream dataInStream )
    {
        super( dataInStream );
    } 

    public int maxUserDataSize()
    {
        // Payload room per chunk is the limit minus the header.
        return MAX_PACKET_SIZE - DMTP_HEAD_SIZE;
    }   
}
