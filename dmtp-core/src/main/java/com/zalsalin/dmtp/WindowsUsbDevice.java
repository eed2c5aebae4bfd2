/*
 * Drives a USB device through the native usbdmtp library, as a single lazily created instance that
 * also receives the listener callbacks. init loads the library, starts the dispatcher and calls
 * native Init. deviceAttached records the device's ID and handle and marks it connected, and
 * deviceDetached or close clears them. dataReady turns incoming bytes for the current handle into
 * UsbDmtpPacket objects and queues them, and receive takes them off the queue. send and
 * sendReturnReceipt share one direct buffer under m_syncObject, and deviceHandle, deviceID and the
 * connected flag are shared between the callbacks and the sending threads.
 */
package com.zalsalin.dmtp;

import com.zalsalin.dmtp.util.ObjectQueueWrap;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WindowsUsbDevice extends AbstractDmtpDevice
    implements  WindowsUsbDeviceListener, DmtpDevice
{
    private static final Log log = LogFactory.getLog( WindowsUsbDevice.class );
    
    /**
     * Negative codes are failures; init() logs the notify, object and environment errors by name,
     * while JNI_CLS_ERR, JNI_MID_ERR and USB_FAIL reach the default branch without a log line.
     */
    public static final int JNI_ENV_ERR = -101;
    public static final int JNI_OBJ_ERR = -102;
    public static final int JNI_CLS_ERR = -103;
    public static final int JNI_MID_ERR = -104;
    public static final int WINDOWS_NOTIFY_ERROR = -105;
    public static final int USB_OK = 0;
    public static final int USB_FAIL = -1;
    public static final int USB_NOT_ATTACHED = -2;
    /**
     * Fixed here, while the output buffer is sized from UsbDmtpPacket's configurable limit.
     */
    public static final int MAX_PACKET_SIZE = 65535;
    
    
    /**
     * Static lock that serializes send() and sendReturnReceipt() while each fills
     * m_directOutputBuffer and calls SendData.
     */
    private static final Object m_syncObject = new Object();
    /**
     * Hands packets from dataReady to receive().
     */
    private final ObjectQueueWrap<DmtpPacket> m_recvPacketQueue = new ObjectQueueWrap<DmtpPacket>();
    
    private static WindowsUsbDevice instance;
    /**
     * Direct, so native code can address the bytes in place; every chunk and every receipt is
     * written here.
     */
    private ByteBuffer m_directOutputBuffer = ByteBuffer.allocateDirect( UsbDmtpPacket.MAX_PACKET_SIZE );
    /**
     * Zero when no device is attached; callbacks carrying another handle are ignored.
     */
    private int deviceHandle;

    private native int Init();

    private native int SendData(int usbHandle, ByteBuffer data, int length);

    private native int OpenDevice(short deviceId);

    private native int CloseDevice(int usbHandle);

    public static WindowsUsbDevice getInstance()
    {
        if ( instance == null ) instance = new WindowsUsbDevice();
        return instance;
    }
    
    private WindowsUsbDevice() { }
    
    private int dll_load_status = -1;

    /**
     * The library is loaded once, and a successful load gates open, close and send. A load failure
     * throws and leaves the status at -1. Returns Init()'s result, or USB_FAIL when Init() throws.
     */
    public synchronized int init()
    {
        // load the usb native library. This should be called before any other operations.
        if ( dll_load_status != 0 ) {
            System.loadLibrary( "usbdmtp" );
            dll_load_status = 0;
        }
        // The dispatcher starts even when Init() then fails.
        m_dispatcher.start();
        int iResult  = 0;
        try {
            iResult = Init();
        }
        catch( IllegalArgumentException ex ) {
            log.error( ex );
            iResult = USB_FAIL;
        }
        catch( Throwable t ) {
            log.error( t );
            iResult = USB_FAIL;
        }
        switch( iResult ) {
          case WINDOWS_NOTIFY_ERROR:
              log.debug( "UsbDriverInitialization Failure, DeviceWindow Not Available" );
              break;
          case JNI_OBJ_ERR:
              log.debug( "UsbDriverInitialization Failure, Object not set" );
              break;
          case JNI_ENV_ERR:
              log.debug( "UsbDriverInitialization Failure, Env not set" );
              break;
          case USB_OK:
              log.debug( "Usb Library Device Init Success" );
              break;
          default:
              break;
        }
        return iResult;
    }   
    
    private boolean isDllLoadStatusOK()
    {
        return dll_load_status == 0;        
    }

    public synchronized boolean open( String hostName )
    {                
        boolean b;
        if ( !isDllLoadStatusOK() ) return false;

        // The receive thread is started before either branch, so it runs even when OpenDevice
        // fails.
        startRecvMessageThread( "Recv USB Messages" );        

        if( deviceID != 0 ) {
            setConnected( true );      
            fireDeviceConnected( deviceID );
            log.info( "USB Device opened" );
            return true;
        }   
        // Connected is not set on this path, so send() refuses until deviceAttached marks the
        // device; the result only says whether OpenDevice returned USB_OK.
        b = OpenDevice( (short)0 ) == USB_OK;
        if ( b ) log.info( "USB Device opened" );
        return b;        
    }

    public boolean close()
    {
        if ( !isDllLoadStatusOK() ) return false;
        try {
            // CloseDevice's return code is ignored; only a throw makes close fail, and then the
            // device stays marked connected.
            CloseDevice( deviceHandle );
        }
        catch( Throwable t ) {
            log.error( t );
            return false;
        }                
        stopRecvMessageThread();
        setConnected( false );                      
        fireDeviceDisconnected( deviceID );
        // The handle is closed, so the next open() goes through OpenDevice, as after a detach.
        this.deviceID = 0;
        this.deviceHandle = 0;
        log.info( "USB Device closed" );        
        return true;
    }
    
    public boolean send( DeviceMessage message )
    {
        if ( !isDllLoadStatusOK() ) return false;
        // Checked once up front; a detach during the chunk loop is not checked again.
        if ( !isConnected () ) return false;        
        
        DmtpPacket packet;
        
        try {            
            packet = new UsbDmtpPacket( message );
        }
        catch( IllegalArgumentException iAE  ) {
            log.error( iAE );
            return false;
        }
        
        for( int i = 0; i < packet.getTotalChunks(); i++ ) {                                
            long length;
            int iResult;
            long lTimeSendStart;
            long lTimeSendEnd;
            // Held while the chunk is written and sent, not while its receipt is awaited: the
            // receive thread needs it to answer the device's own messages.
            synchronized( m_syncObject ) {
                length = packet.nextBufferToSend( m_directOutputBuffer );                                
                // A non-positive length ends the loop early, and the method still returns true.
                if ( length <= 0 ) break;

                lTimeSendStart = System.currentTimeMillis();                    
                iResult = SendData( deviceHandle, m_directOutputBuffer, (int)length );
                lTimeSendEnd = System.currentTimeMillis();
            }

            if ( message.isReceiptRequired() ) {                                                                                                
                // Send plus receipt share the 30000 ms of DEVICE_SEND_TIMEOUT. For example, a
                // SendData taking 12000 ms leaves 18000 ms for the receipt. A failed or
                // over-budget send reports sendError to the sender instead.
                if ( USB_OK != iResult || lTimeSendEnd - lTimeSendStart >=  DEVICE_SEND_TIMEOUT ) {
                    // After the sender is notified, a failed SendData falls through to the false
                    // return below, while a slow but successful one moves on to the next chunk
                    // without a receipt.
                    if ( message.getSender() != null ) message.getSender().sendError( message );
                }
                else {
                    if ( !receiptCheckAndResponse( packet, DEVICE_SEND_TIMEOUT - ( lTimeSendEnd - lTimeSendStart ) ) ) return false;
                }
            }                    
                
            // Without a receipt request, this false return is the only failure report.
            if ( USB_OK != iResult ) {
                log.error( "SendData failed: " + iResult );
                return false;
            }                
        }                
        return true;
    }
    
    public void deviceDetached( short deviceID, int deviceHandle )
    {
        // Masking keeps the short unsigned in the log: an ID of (short)-1 prints as ffff, not
        // ffffffff.
        log.debug( "Device detached, id = " + Integer.toHexString( deviceID & 0xFFFF ) );
        if( deviceHandle != this.deviceHandle ) {
            return;
        }
        // The receive thread is not stopped here, unlike in close().
        setConnected( false );
        fireDeviceDisconnected( deviceID );

        this.deviceID = 0;
        this.deviceHandle = 0;
        log.debug( "deviceDetach done." );
    }

    public synchronized void deviceAttached( short deviceId, int deviceHandle )
    {
        log.debug( "Device attached, id = " + Integer.toHexString( deviceId & 0xFFFF ) );
        // While connected, a second attach is ignored, so one device is served at a time.
        if( isConnected() ) {
            log.info( "Ignoring device attached from " + Integer.toHexString( deviceId & 0xFFFF ) );
            return;
        }
        startRecvMessageThread( "Recv USB Messages" );
        setConnected( true );
        // The ID and handle are stored before the connected event fires, so listeners and
        // dataReady already see the new handle.
        this.deviceID = deviceId;
        this.deviceHandle = deviceHandle;
        fireDeviceConnected( deviceId );        
    }

    public void deviceError( int deviceHandle, UsbErrorEvent evt )
    {
        // Errors are only logged; the connection state and handle stay as they are.
        log.debug( "Device Error" );
    }

    public void dataReady( int deviceHandle, ByteBuffer data )
    {
        log.debug( "dataReady: length = " + data.remaining() );
        DmtpPacket packet;

        if( deviceHandle != this.deviceHandle ) {
            log.info( "Received data from a mismatched device: " + Integer.toHexString( deviceHandle ) + ". Ignoring." );
            return;
        }
        // Bytes that fail to parse with IllegalArgumentException are logged and dropped.
        try {
            packet = new UsbDmtpPacket( data );
            if ( packet != null ) {
                m_recvPacketQueue.write( packet );
            }
            else {
                log.error( "Illegal packet Format" );                 
            }
        }
        catch( IllegalArgumentException e ) {
            log.error( e.getMessage() );
        }
    }    
    
    protected DmtpPacket receive() throws IOException
    {        
        try {
            // Waits at most 1000 ms and returns null on timeout or interruption.
            DmtpPacket p = m_recvPacketQueue.read( 1000 );
            if ( p != null ) {
                log.debug( "Got packet" );
            }
            return p;
        }
        catch( InterruptedException e ) {
            return null;
        }        
    }    
    
    protected void sendReturnReceipt( DmtpPacket packet ) throws IOException
    {
        synchronized( m_syncObject ) {
            long length = packet.sendReturnReceipt( m_directOutputBuffer );
            // SendData's result is ignored here, so a failed receipt is not reported.
            SendData( deviceHandle, m_directOutputBuffer, (int)length );
        }                
    }
}
