/*
 * Carries DMTP packets over UDP to one remote host, through a single lazily created instance. open
 * connects a datagram socket to the host, fires the connected event and starts the inherited
 * receive thread. The 500 ms socket timeout makes receive() return null, so that thread can notice
 * a stop request. send splits a message into UdpDmtpPacket chunks and, when the message asks for
 * receipts, waits for each chunk's receipt over up to three attempts. init starts the shared
 * dispatcher fed by the received-message queue.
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

public class UdpDevice extends AbstractDmtpDevice implements DmtpDevice {
    private static final Log log = LogFactory.getLog(UdpDevice.class);
    
    public static final int LOAD_DMTP_PORT = 61411; //LOAD DMTP port
    private static UdpDevice instance = null;
     //the socket to the device
    private DatagramSocket socket = null; 
    private DatagramPacket inPacket = null, outPacket = null;
    /**
     * The 65535-byte incoming buffer holds the largest datagram a 16-bit UDP length allows; the
     * outgoing one holds one UdpDmtpPacket.
     */
    private byte[] outData = new byte[UdpDmtpPacket.MAX_PACKET_SIZE], inData = new byte[65535];
    private ByteBuffer outBuffer = ByteBuffer.wrap(outData);
    private ByteBuffer inBuffer = ByteBuffer.wrap(inData);
    /**
     * Serves both as the receipt timeout of each attempt and as the minimum spacing between
     * attempts.
     */
    private long responseWaitTime = 5*1000;//milliseconds	
    
    private UdpDevice(){
        log.info("Device created");
    }

    public static UdpDevice getInstance(){
        if(instance == null)
            instance = new UdpDevice();
        return instance;
    }

    /**
     * Acts only on a connected, open socket, so repeated calls do nothing and still return true.
     * Stopping only clears the loop flag, so the receive thread exits once its current receive
     * returns.
     */
    public boolean close() {
        if(socket!=null && socket.isConnected() && ! socket.isClosed() ){
            log.debug("stop message thread");
            stopRecvMessageThread();
            log.debug("socket disconnect");
            socket.disconnect();
            log.debug("socket close");
            socket.close();
            setConnected(false);
            log.debug("fire device disconnected");
            fireDeviceDisconnected((short)0);
            log.info("UDP Device closed");
        }

        return true;
    }

    public int init() {
        m_dispatcher.start();
        return 0;
    }

    public long getResponseWaitTime() {
        return responseWaitTime;
    }

    public void setResponseWaitTime(long lMiliSeconds) {
        responseWaitTime = lMiliSeconds; 
    }

    public boolean open(String hostName) {
        try{
            //setup sending socket
            socket = new DatagramSocket();
            // Connecting ties the socket to this host and port, so datagrams built without an
            // address, such as receipts, go there.
            socket.connect(InetAddress.getByName(hostName), LOAD_DMTP_PORT);
            
            //setup PDUs
            if (outPacket == null)
                outPacket = new DatagramPacket(outData, outData.length, InetAddress.getByName(hostName), LOAD_DMTP_PORT);        	
            else{
                outPacket.setAddress(InetAddress.getByName(hostName));
                outPacket.setPort(LOAD_DMTP_PORT);
            }

            if(inPacket == null)
                inPacket = new DatagramPacket(inData, inData.length);			
            //end pdu setup

            socket.setSoTimeout(500);//make reads block for 500 millis only

            deviceConnected();

        }catch(SocketException e){
            log.error("open: " + e);
            return false;
        }catch(UnknownHostException e){
            log.error("open: " + e);
            socket.close();
            return false;
    	}
        

        startRecvMessageThread("Recv UDP messages");

        log.info("UDP Device opened: localPort: " + socket.getLocalPort() + " RemoteHost: " + hostName + ":" + LOAD_DMTP_PORT);
    	
        return true;
    }

    public boolean send(DeviceMessage message) {
    	DmtpPacket packet = null;

        try{
            packet = new UdpDmtpPacket(message);
        }catch(IllegalArgumentException iAE){
            log.error(iAE);
            return false;
        }

    	//send packet
        for(int i = 0; i < packet.getTotalChunks(); i++){
            // Each attempt sends what nextBufferToSend produces from the packet's chunk counter,
            // which a rejecting receipt may have moved back.
            for (int retry = 0; retry < 3; retry++) {
                try{
                    packet.nextBufferToSend(outBuffer);
                    send();			
                }catch(IOException e){
                    log.error(e);
                    packet.firePacketSendError();
                    return false;
                }


                //need to wait for a response?
                if(message.isReceiptRequired()){
                    long startTime = System.currentTimeMillis();
                    // Only the third attempt lets the receipt check report failure to the
                    // message's sender.
                    boolean willRetry = retry < 2;
                    
                    if(! receiptCheckAndResponse(packet, responseWaitTime, willRetry)) {
                        log.error("No receipt. Retrying="+ willRetry);
                        if (! willRetry)
                            return false;
                        
                        // Pads each attempt out to responseWaitTime: with the default 5000 ms, a
                        // rejecting receipt after 1200 ms leads to a 3800 ms sleep, while a wait
                        // that timed out sleeps not at all.
                        long elapsedTime = System.currentTimeMillis() - startTime;
                        if(elapsedTime < responseWaitTime){
                            try{            			
                                Thread.sleep(responseWaitTime - elapsedTime);
                            }catch(InterruptedException iE){
                                //interrupted while waiting; retry right away
                            }
                        }
                            
                    }else break;
                            
                } else break;
            }//end retry loop
        }//end for 0 to slice count
	
        return true;
    }

    /**
     * Receives a packet from device.
     * 
     * @throws IOException if unable to read from device.
     */
    private boolean recv() throws IOException{//returns whether or not there was an success
        try {
            socket.receive(inPacket);
            
            // The limit trims the buffer to this datagram, so leftover bytes from a longer earlier
            // datagram are not parsed.
            inBuffer.rewind();
            inBuffer.limit(inPacket.getLength());
            return true;
            
        } catch (SocketTimeoutException ste) {
            return false;
        }
    }

    protected DmtpPacket receive() throws IOException {
        if (this.recv())
            return new UdpDmtpPacket(inBuffer);
        // Returning null on timeout lets the receive loop recheck its stop flag.
        return null;
    }

    private void send() throws IOException{
        // Turns the bytes nextBufferToSend wrote into the range to send, and the datagram length
        // follows that limit.
        if(outBuffer.position() > 0)
            outBuffer.flip();   
        outPacket.setLength(outBuffer.limit());	

        socket.send(outPacket);
    }

    private void deviceConnected(){
        if (!isConnected()) {
            setConnected(true);
            fireDeviceConnected((short)0);
        }
    }

    protected void sendReturnReceipt(DmtpPacket packet) throws IOException {
        // Own buffer and datagram, so a receipt never overwrites a chunk that send() holds.
        byte[] receiptData = new byte[DmtpPacket.DMTP_HEAD_SIZE];
        long length = packet.sendReturnReceipt(ByteBuffer.wrap(receiptData));
        // This datagram has no address, so it goes to the peer the socket is connected to.
        socket.send(new DatagramPacket(receiptData, (int)length));
    }

}
