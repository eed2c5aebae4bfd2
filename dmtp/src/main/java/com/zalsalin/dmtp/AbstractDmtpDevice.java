package com.zalsalin.dmtp;

import com.zalsalin.dmtp.util.ObjectQueueWrap;
import com.zalsalin.util.ObjectQueue;

import java.io.IOException;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract implementation of DmtpDevice
 *
 */
public abstract class AbstractDmtpDevice implements DmtpDevice{
    private static final Log log = LogFactory.getLog(AbstractDmtpDevice.class);
	//reference to the listeners
    protected final Vector<DeviceStatusListener> m_deviceListeners = new Vector<DeviceStatusListener>();
    /**
     * Static, so every device instance feeds one shared queue and one shared dispatcher.
     */
    protected static ObjectQueueWrap<DeviceMessage> m_recvMessageQueue = new ObjectQueueWrap<DeviceMessage>();
    protected static MessageDispatcher m_dispatcher = new MessageDispatcher(m_recvMessageQueue);
    protected ObjectQueue m_receiptQueue = new ObjectQueue();
	private boolean connected = false;
	private long readTimeOut = 0;
    protected short deviceID = 0;

    private MessageReceiver receiver = new MessageReceiver();

    /*
    * adds a DmtpListener to the list of listeners
    * */
    public void addListener(DeviceStatusListener listener) {
        log.debug("listener added: " + listener.getClass());
        synchronized(m_deviceListeners){
            m_deviceListeners.add(listener);
        }

        // A listener added while already connected is told at once, on its own thread, so it does
        // not miss the connect event.
        if (isConnected())
			startDeviceConnectedThread(listener, deviceID);

    }

    /**
     * Start the thread that sends a device connected message to the passed listener 
     * @param listener
     * @param id the device ID
     */
    protected void startDeviceConnectedThread(final DeviceStatusListener listener, final short id){
    	// Each notification gets a new thread, so a slow listener never blocks the caller or other
    	// listeners.
    	Thread thread = new Thread("Device Connected")
		{
			public void run ()
			{
				listener.deviceConnected(id);
			}
		};
		thread.start(); 
    }
    
    /*
    * adds a DeviceMessageReceiver to the list of receivers 
    * */
    public void addReceiver(DeviceMessageReceiver receiver) {
        log.debug("receiver added: " + receiver.getClass());
        m_dispatcher.addReceiver(receiver);
    }

    /*
    * removes the specified DeviceStatusListener from the list of listeners
    */
    public void removeListener(DeviceStatusListener listener) {
        log.debug("listener removed: " + listener.getClass());
        synchronized(m_deviceListeners){
            m_deviceListeners.remove(listener);
        }
    }

    /*
    * removes the specified DeviceMessageReceiver from the list of receivers
    */
    public void removeReceiver(DeviceMessageReceiver receiver) {
        log.debug("receiver removed: " + receiver.getClass());
        m_dispatcher.removeReceiver(receiver);
    }
        
    /**
    * Set the length of time in miliseconds the waits for incoming data
    */
    public void setReadTimeout(long lMiliSeconds) {
        readTimeOut = lMiliSeconds;
    }
    
    /**
    * The length of time in miliseconds the waits for incoming data
    * 
    * @return The time out.
    */
    public long getReadTimeout() {
        return readTimeOut;
    }

    /**
	 * Returns whether a connection is open.
	 * return The connected state.
	 */
	public boolean isConnected() {
		return connected;
	}
	
	/**
	 * Sets the connected state.
	 * 
	 * @param b The desired connected state.
	 */
	public void setConnected(boolean b) {
            connected = b;
	}

	
	/**
	 * Receive a return reciept. If not received, return false
	 **/
	protected boolean receiptCheckAndResponse(DmtpPacket packet, long lTimeRemain, boolean willRetry) {
		// Returns true only for a positive receipt whose total chunk count matches the packet's.
		// The error event is fired only when no retry will follow, so a sender sees at most one
		// error per run of attempts.
		boolean bResult = false;
		boolean isError = true;
		DmtpPacket receiptPacket = null;

		try {
			// Waits up to lTimeRemain. A null result, or an interrupt, is handled below as "no
			// receipt".
			receiptPacket = (DmtpPacket) m_receiptQueue.read(lTimeRemain);
		} catch (InterruptedException iE) {
			//this means the thread was interrupted while blocked on the queue 'read' method
			log.error("Receipt queue read was interrupted");	
		}
		
		//verify the response
		if (receiptPacket == null) {
			log.error("No receipt packet received");
		} else if (receiptPacket.getReturnReceiptValue() == false) { 	
			log.error("Return receipt value is 0: chunk " + receiptPacket.getCurrentChunk() + "/" + 
					receiptPacket.getTotalChunks());
			
			// A negative receipt for another chunk rewinds the packet so the next send resends
			// that chunk. For example, a receipt for chunk 3 sets the counter to 2, and the next
			// buffer carries data index 2 labelled 3. setCurrentChunk accepts only 1..total,
			// otherwise its IllegalArgumentException leaves this method.
			if (receiptPacket.getCurrentChunk() != packet.getCurrentChunk()) {
				short newCount = (short)(receiptPacket.getCurrentChunk() - 1);
				packet.setCurrentChunk(newCount, receiptPacket.getTotalChunks());
				log.debug("Reset chunk counter requested--Receipt packet: chunk " + receiptPacket.getCurrentChunk() +
						"/" + receiptPacket.getTotalChunks() + 
						" receipt value: " + receiptPacket.getReturnReceiptValue());
			}
		} else if (receiptPacket.getTotalChunks() != packet.getTotalChunks()) {
			log.error("Expected to confirm chunk " + packet.getCurrentChunk() + "/" + packet.getTotalChunks() +
					"; Received chunk " + receiptPacket.getCurrentChunk() + "/" +	receiptPacket.getTotalChunks());
		}else{
			isError = false;
			log.debug("Receipt packet: chunk " + receiptPacket.getCurrentChunk() + "/" +	receiptPacket.getTotalChunks() +
					" receipt value: " + receiptPacket.getReturnReceiptValue()); 
		}

		if(!isError){
				packet.firePacketSendOK();
				bResult = true;
			}
		else if (! willRetry)
				packet.firePacketSendError();

		return bResult;
	}
	
	/**
	 * Receive a return reciept. If not received, return false
	 **/
	protected boolean receiptCheckAndResponse(DmtpPacket pPacket, long pTimeout) {
		return receiptCheckAndResponse(pPacket, pTimeout, false);
	}
	
	/**
	 * Receives a packet from device.
	 * 
	 * @throws IOException if unable to read from device.
	 */
	protected abstract DmtpPacket receive() throws IOException;
	
	/**
	 * Sends a return receipt to device.
	 * 
	 * @throws IOException if unable to write to device.
	 */
	protected abstract void sendReturnReceipt(DmtpPacket packet) throws IOException;
		
	
        /**
         * Reads packets until stopped or an exception. Any exit calls close() and clears thread,
         * so a later start() can create a new thread.
         */
        private class MessageReceiver implements Runnable {
            public volatile boolean shouldRun = true;
            private Thread thread = null;

            public void run(){

                try{
                // message receipt and dispatch
			while(shouldRun) {
                    DmtpPacket packet = receive(); //returns a new packet
                    // A null packet means nothing arrived. The loop goes round again so shouldRun
                    // is rechecked.
                    if (packet != null) {
                        log.debug("Received packet");

                        // Receipts go to the sending thread through m_receiptQueue and are never
                        // dispatched as messages.
                        if(packet.getIsReturnReceipt()){//response received (not data)					

        			log.debug("Return Receipt");
        			m_receiptQueue.write(packet);

                        }else {
                            log.debug("Regular packet");

        			// The first packet of a message; the loop below answers the rest.
        			if (packet.getNeedsReceipt()) {//needs a response- first data packet
        				log.debug("Needs receipt - sending");
        				sendReturnReceipt(packet);
        			}
                            DeviceMessage msg = packet.getMessage();

                            if (packet.getTotalChunks() > 1) {

                            	// Remaining chunks are read in arrival order, each answered with
                            	// a receipt when it asks for one, and appended. A receipt for the
                            	// sending thread goes to m_receiptQueue. The loop ends when a
                            	// packet's chunk number reaches its total.
                            	while (packet.getCurrentChunk() < packet.getTotalChunks()) {//populate msg buffer with remaining packets
                                    DmtpPacket next = receive();//multi packet
                                    // Nothing arrived yet: wait on for the rest, unless stopped
                                    if (next == null) {
                                        if (!shouldRun) return;
                                        continue;
                                    }
                                    if (next.getIsReturnReceipt()) {
                                        m_receiptQueue.write(next);
                                        continue;
                                    }
                                    if (next.getNeedsReceipt()) {
                                        sendReturnReceipt(next);
                                    }
                                    packet = next;
                                    msg.appendData(packet.getMessage().getData());					
                            	}
                            }

                            // Only a fully assembled message reaches the dispatcher.
                            m_recvMessageQueue.write(msg);
                        }//end not response received

                    } //end if packet not null
                } //outer while(shouldRun)

            }catch (IllegalArgumentException e){
                log.error(e);				

            }catch (IOException e) {
                log.error(e);	
                                                
            }finally{
                close();
                thread = null;
            }
        }

        /**
         * If the thread is still alive, this only resets shouldRun, so stop() then start() before
         * the loop exits keeps the existing thread.
         */
        public void start(String desc){
            shouldRun = true;
            if (thread == null){
                thread = new Thread(this, desc);
                thread.start();
            }
        }

        /**
         * Takes effect only after the current receive() returns.
         */
        public void stop(){
            shouldRun = false;
        }
    }
        
        protected void startRecvMessageThread(String desc){
            receiver.start(desc);
        }

        protected void stopRecvMessageThread(){
            receiver.stop();
        }



        /*
        * removes all DeviceStatusListeners from the list of listeners
        * and returns them
        */
        public DeviceStatusListener[] removeAllListeners() {
            DeviceStatusListener[] arr;
            synchronized(m_deviceListeners){
                // A zero-length array makes toArray allocate one of the right size.
                DeviceStatusListener[] larray = new DeviceStatusListener[0];
                arr = m_deviceListeners.toArray(larray);
                m_deviceListeners.removeAllElements();
            }
            return arr;
        }


    /*
    * fire event methods
    */

    protected void fireDeviceConnected(short deviceId) {
    	Vector<DeviceStatusListener> copy;
    	synchronized(m_deviceListeners){
			// Notifying from a copy lets listeners add or remove themselves during notification
			// without a ConcurrentModificationException.
			copy = (Vector<DeviceStatusListener>)m_deviceListeners.clone();
		}
    	
        for(DeviceStatusListener listener : copy) {
            startDeviceConnectedThread(listener, deviceId);
        }
    }

    protected void fireDeviceDisconnected(short deviceId) {
    	Vector<DeviceStatusListener> copy;
    	synchronized(m_deviceListeners){
			copy = (Vector<DeviceStatusListener>)m_deviceListeners.clone();
		}
    	
    	// Unlike connect events, disconnect listeners run on the caller's thread, in turn.
    	for(DeviceStatusListener listener : copy) {
            listener.deviceDisconnected(deviceId);
        }
    }

}
