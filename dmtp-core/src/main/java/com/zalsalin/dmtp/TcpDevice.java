/*
 * Carries DMTP packets over one TCP connection to port 61411, through a single lazily created
 * instance. init starts the dispatcher. open connects, wraps the socket streams in buffers and
 * marks the device connected, then starts the receive thread and fires the connected event. send
 * splits a message into TcpDmtpPacket chunks and writes each through the shared outputBuffer,
 * while receive reads one packet straight from the data stream, so both need a successful open
 * first. close releases the streams and the socket and fires a disconnect.
 */
package com.zalsalin.dmtp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TcpDevice extends AbstractDmtpDevice implements DmtpDevice
{
    private static final Log log = LogFactory.getLog( TcpDevice.class );

    public static final int LOAD_DMTP_PORT = 61411;

    private Socket socket = null;
    private BufferedOutputStream outStream = null;
    private BufferedInputStream  inStream  = null;
    private DataInputStream dataInStream = null;
    /**
     * Sized from TcpDmtpPacket's limit when the instance is built, and reused for every outgoing
     * chunk.
     */
    private ByteBuffer outputBuffer = ByteBuffer.allocate( TcpDmtpPacket.MAX_PACKET_SIZE );    

    private TcpDevice() { log.info( "TcpDevice created" ); }

    private static TcpDevice instance = null;
    
    public static TcpDevice getInstance() 
    {
        if ( instance == null ) instance = new TcpDevice();
        return instance;
    }

    public boolean close()
    {
        // If any close throws, the method returns false at once, so the later resources stay set,
        // the device stays marked connected and no disconnect is fired.
        try {        
            if ( inStream != null ) {
                inStream.close();
                inStream = null;
            }
            if ( outStream != null ) {
                outStream.close();
                outStream = null;
            }
            if ( socket != null ) {
                socket.close();
                socket = null;
            }
        
            setConnected( false );                      
            stopRecvMessageThread();
            fireDeviceDisconnected( (short)0 );  
            log.info( "TcpDevice closed" );
            return true;
        }
        catch( IOException e ) {            
            log.debug( e );
        }    
        return false;
    }

    public int init()
    {
        m_dispatcher.start();
        return 0;
    }

    public boolean open( String hostName )
    { 
        try {        
            socket = new Socket( hostName, LOAD_DMTP_PORT );           
           
            outStream = new BufferedOutputStream( socket.getOutputStream() );
            inStream  = new BufferedInputStream( socket.getInputStream() );
            dataInStream = new DataInputStream( inStream );
            
            setConnected( true );            
        }
        catch( IOException e ) {
            log.error( e );
            return false;
        }
        // Started only after all streams exist, since receive() reads dataInStream; a failed
        // connect returns before this point.
        startRecvMessageThread( "Recv TCP messages" );
        fireDeviceConnected( (short)0 );            
        return true;
    }  

    public boolean send( DeviceMessage message )
    {        
        DmtpPacket packet = null;
        
        // The caller's receipt flag is saved and then cleared on the message before the packet is
        // built, and it is not restored; when it was set, firePacketSendOK runs after each chunk
        // is written rather than after a reply.
        boolean wasReceiptRequired = message.isReceiptRequired();      
        
        try {
            message.setReceiptRequired( false );
            packet = new TcpDmtpPacket( message );
        }
        catch( IllegalArgumentException iAE  ) {
            log.error( iAE );
            return false;
        }        
             
        // An IOException on any chunk fires the send error and skips every chunk after it.
        for( int i = 0; i < packet.getTotalChunks(); i++ ) {
            packet.nextBufferToSend( outputBuffer );            
            try {
                send();
            }
            catch( IOException e ) {
                log.error( e );
                packet.firePacketSendError();                
                return false;
            }            
            if( wasReceiptRequired ) { packet.firePacketSendOK(); }            
        }        
        return true;
    }

    private void send() throws IOException
    {
        // flip moves the limit to the end of the written chunk and the position to zero, and the
        // write sends array bytes from 0 up to that limit; a chunk ending at 200 writes 200 bytes.
        outputBuffer.flip();
        outStream.write( outputBuffer.array(), 0,  outputBuffer.limit() );
        outStream.flush();        
    }
    
    protected DmtpPacket receive() throws IOException
    {
        return new TcpDmtpPacket( dataInStream );
    }
    
    /**
     * The receipt is built in its own buffer, so it never overwrites a chunk that send() holds in
     * outputBuffer; the stream writes each whole packet at once.
     */
    protected void sendReturnReceipt( DmtpPacket packet ) throws IOException
    {
        byte[] receiptData = new byte[ DmtpPacket.DMTP_HEAD_SIZE ];
        long length = packet.sendReturnReceipt( ByteBuffer.wrap( receiptData ) );
        outStream.write( receiptData, 0, (int)length );
        outStream.flush();
    }
}
