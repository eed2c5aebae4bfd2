/*
 * Carries DMTP packets as UDP datagrams to port 61411 through a single lazily created instance.
 * open connects a datagram socket, points the reusable outPacket at the host, sets a 500 ms
 * receive timeout and raises the connected state only on a change, then starts the receive thread.
 * send splits a message into UdpDmtpPacket chunks and sends each up to three times, waiting for a
 * receipt when the message asks for one. outBuffer and outData back outPacket, and inBuffer and
 * inData back inPacket, so each buffer is filled and sent, or read, in place.
 */
package com.zalsalin.dmtp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UdpDevice extends AbstractDmtpDevice implements DmtpDevice
{
    private static final Log log = LogFactory.getLog( UdpDevice.class );

    public static final int LOAD_DMTP_PORT = 61411;
    
    private static UdpDevice instance = null;
    
    private UdpDevice()
    {
        log.info( "Device created" );
    }

    public static UdpDevice getInstance()
    {
        if ( instance == null ) instance = new UdpDevice();
        return instance;
    }

    private DatagramSocket socket = null;
    private DatagramPacket inPacket = null;
    private DatagramPacket outPacket = null;
    private byte[] outData = new byte[ UdpDmtpPacket.MAX_PACKET_SIZE ];
    /**
     * Fixed at 65535 bytes, enough for any datagram, independent of udp.max_packet_size.
     */
    private byte[] inData = new byte[65535];
    private ByteBuffer outBuffer = ByteBuffer.wrap( outData );
    private ByteBuffer inBuffer  = ByteBuffer.wrap( inData );    

    public boolean close()
    {
        // Does nothing unless the socket is open and connected, and returns true either way.
        if ( socket != null && socket.isConnected() && !socket.isClosed() ) {
            log.debug( "stop message thread" );
            stopRecvMessageThread();          
            log.debug( "socket disconnect" );
            socket.disconnect();
            log.debug( "socket close" );
            socket.close();
            setConnected( false );
            log.debug( "fire device disconnected" );
            fireDeviceDisconnected( (short)0 );
            log.info( "UDP Device closed" );
        }
        return true;
    }

    public int init()
    { 
        m_dispatcher.start();
        return 0;
    }

    public boolean open( String hostName )
    {      
        try {            
            socket = new DatagramSocket();
            // Connecting makes the socket send to and receive from only this address and port.
            socket.connect( InetAddress.getByName( hostName ), LOAD_DMTP_PORT );
            
            // Both datagram packets are made once and reused by later opens, which only repoint
            // the outgoing address.
            if ( outPacket == null ) {
                outPacket = new DatagramPacket( outData, outData.length, 
                                                InetAddress.getByName( hostName ), LOAD_DMTP_PORT );
            }
            else {
                outPacket.setAddress( InetAddress.getByName( hostName ) );
                outPacket.setPort( LOAD_DMTP_PORT );
            }
            
            if ( inPacket == null ) inPacket = new DatagramPacket( inData, inData.length );
            // The 500 ms timeout makes recv() return false instead of blocking, so receive()
            // returns null about twice a second when idle.
            socket.setSoTimeout( 500 );
            deviceConnected();            
        }
        catch( SocketException e ) {
            log.error( "open: " + e );
            return false;
        }
        catch( UnknownHostException e ) {
            log.error( "open: " + e );
            socket.close();
            return false;
        }
        startRecvMessageThread( "Recv UDP messages" );
        log.info( "UDP Device opened: localPort: " + socket.getLocalPort() + " RemoteHost: " + hostName + ":" + LOAD_DMTP_PORT );
        return true;
    } 

    private final int RESEND_COUNT = 3;
    private final long RECEIPT_TIMEOUT = 5000L;
    
    public boolean send( DeviceMessage message )
    {        
        DmtpPacket packet = null;
               
        try {
            packet = new UdpDmtpPacket( message );
        }
        catch( IllegalArgumentException iAE  ) {
            log.error( iAE );
            return false;
        }        
             
        for( int i = 0; i < packet.getTotalChunks(); i++ ) {
            packet.nextBufferToSend( outBuffer );
        
            // Each attempt resends the same chunk: the first send() flips the buffer to position
            // zero, so later attempts skip the flip and resend the same limit, for example the
            // same 300 bytes.
            for( int retry = 0; retry < RESEND_COUNT; retry++ ) {
            
                try {
                    send();
                }
                catch( IOException e ) {
                    log.error( e );
                    packet.firePacketSendError();                
                    return false;
                }
          
                if( message.isReceiptRequired() ) {
                
                    long startTime = System.currentTimeMillis();
                    // willRetry is false only on the third attempt (retry 2), and a missing
                    // receipt there returns false without firing a send error.
                    boolean willRetry = ( retry < RESEND_COUNT - 1 );
                
                    if ( receiptCheckAndResponse( packet, RECEIPT_TIMEOUT, willRetry ) ) {
                        break;
                    }
                    log.error( "No receipt. Retrying=" + willRetry );
                    if ( !willRetry ) return false;
                    // Pads each attempt to RECEIPT_TIMEOUT: if the receipt check gave up after
                    // 1200 ms, it sleeps 3800 ms before resending.
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    if ( elapsedTime < RECEIPT_TIMEOUT ) {
                        try {
                            Thread.sleep( RECEIPT_TIMEOUT - elapsedTime );
                        }
                        catch( InterruptedException e ) {}
                    }
                }
                else {
                    break;
                }
            }
        }
        return true;
    }

    private boolean recv() throws IOException
    {
        try {
            socket.receive( inPacket );
            // Exposes exactly the received bytes: an 80-byte datagram leaves position 0 and limit
            // 80.
            inBuffer.rewind();
            inBuffer.limit( inPacket.getLength() );
            return true;
        }
        catch( SocketTimeoutException e ) {
            return false;
        }
    }
    
    protected DmtpPacket receive() throws IOException
    {
        if ( recv() ) return new UdpDmtpPacket( inBuffer );
        return null;
    }

    private void send() throws IOException
    {
        if ( outBuffer.position() > 0 ) outBuffer.flip();
        outPacket.setLength( outBuffer.limit() );
        socket.send( outPacket );
    }

    private void deviceConnected()
    {
        if ( !isConnected() ) {
            setConnected( true );            
            fireDeviceConnected( (short) 0 );
        }        
    }
    
    protected void sendReturnReceipt( DmtpPacket packet ) throws IOException
    {
        // The receipt is built in its own buffer and sent as its own datagram, so it never
        // overwrites a chunk still held in outBuffer.
        byte[] receiptData = new byte[ DmtpPacket.DMTP_HEAD_SIZE ];
        long length = packet.sendReturnReceipt( ByteBuffer.wrap( receiptData ) );
        // With no address set, the datagram goes to the socket's connected host and port.
        socket.send( new DatagramPacket( receiptData, (int)length ) );
    }
}
