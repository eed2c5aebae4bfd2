package com.zalsalin.dmtp;

import com.zalsalin.dmtp.util.ObjectQueueWrap;
import com.zalsalin.util.ObjectQueue;

import java.io.IOException;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

abstract public class AbstractDmtpDevice implements DmtpDevice {
    static private final Log log = LogFactory.getLog(AbstractDmtpDevice.class);

    // list of device listeners
    final protected Vector<DeviceStatusListener> m_deviceListeners = new Vector<DeviceStatusListener>();

    // incoming device messages should be read from this Queue
    protected static ObjectQueueWrap<DeviceMessage> m_recvMessageQueue = new ObjectQueueWrap<DeviceMessage>();
    // message dispatcher shared by all devices, fed from the incoming message queue
    protected static MessageDispatcher m_dispatcher = new MessageDispatcher(m_recvMessageQueue);

    // Return receipt packets received
    protected ObjectQueue m_receiptQueue = new ObjectQueue();

    // indicates whether the device is connected or not
    private boolean connected = false;
    private long readTimeOut = 0;

    protected short deviceID = 0;

    abstract protected DmtpPacket receive() throws IOException;
    abstract protected void sendReturnReceipt(DmtpPacket pkt) throws IOException;

    /**
     * The built-in DMTP MessageReceiver
     */
    private MessageReceiver receiver = new MessageReceiver();

    /**
     * @param listener The listener interface for receiving device connect & disconnect events
     */
    public void addListener(DeviceStatusListener listener) {
        log.debug("listener added: " + listener.getClass());
        synchronized (m_deviceListeners) {
            m_deviceListeners.add(listener);
        }
        if (isConnected()) {
            startDeviceConnectedThread(listener, deviceID);
        }
    }

    /**
     * Creates and starts a new thread in which given listener is called.
     */
    protected void startDeviceConnectedThread(final DeviceStatusListener listener, final short deviceId) {
        Thread thread = new Thread("Device Connected") {
            @Override
            public void run() {
                listener.deviceConnected(deviceId);
            }
        };
        thread.start();
    }

    /**
     * @param receiver The receiver interface for device messages
     */
    public void addReceiver(DeviceMessageReceiver receiver) {
        log.debug("receiver added: " + receiver.getClass());
        m_dispatcher.addReceiver(receiver);
    }

    /**
     * Removes all references to a listener
     * @param listener The listener interface for receiving device connect & disconnect events
     */
    public void removeListener(DeviceStatusListener listener) {
        log.debug("listener removed: " + listener.getClass());
        synchronized (m_deviceListeners) {
            m_deviceListeners.remove(listener);
        }
    }

    /**
     * Removes all references to a receiver
     * @param receiver The receiver interface for device messages
     */
    public void removeReceiver(DeviceMessageReceiver receiver) {
        log.debug("receiver removed: " + receiver.getClass());
        m_dispatcher.removeReceiver(receiver);
    }

    public void setReadTimeout(long lMiliSeconds) {
        readTimeOut = lMiliSeconds;
    }

    public long getReadTimeout() {
        return readTimeOut;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean b) {
        connected = b;
    }

    /**
     * Wait for a packet confirmation, compare confirmation field and original packet
     * @param packet - The packet being confirmed
     * @param lTimeRemain - Timeout for waiting for a confirmation packet
     * @param willRetry Set true if next operation for this packet will be retry
     *
     * @return True for success, else false
     */
    protected boolean receiptCheckAndResponse(DmtpPacket packet, long lTimeRemain, boolean willRetry) {
        boolean bResult = false;
        boolean isError = true;

        //Read the confirmation packet from the m_receiptQueue
        DmtpPacket receiptPacket = null;
        try {
            receiptPacket = (DmtpPacket)m_receiptQueue.read(lTimeRemain);
        } catch (InterruptedException iE) {
            log.error("Receipt queue read was interrupted");
        }

        //Check confirmation field
        if (receiptPacket == null) {
            log.error("No receipt packet received");
        } else if (!receiptPacket.getReturnReceiptValue()) {
            log.error("Return receipt value is 0: chunk " +
                                    receiptPacket.getCurrentChunk() + "/" + receiptPacket.getTotalChunks());
        } else if (receiptPacket.getTotalChunks() != packet.getTotalChunks() || receiptPacket.getCurrentChunk() != packet.getCurrentChunk()) {
            log.error("Expected to confirm chunk " + packet.getCurrentChunk() + "/" + packet.getTotalChunks() +
                                    "; Received chunk " + receiptPacket.getCurrentChunk() + "/" + receiptPacket.getTotalChunks());
        }
        else {
            isError = false;
            log.debug("Receipt packet: chunk " +
                                    receiptPacket.getCurrentChunk() + "/" + receiptPacket.getTotalChunks()
                                    + " receipt value: " + receiptPacket.getReturnReceiptValue() );
        }

        //Send confirmation callback
        if (!isError) {
            packet.firePacketSendOK();
            bResult = true;
        } else if (!willRetry) {
            packet.firePacketSendError();
        }

        return bResult;
    }
    protected boolean receiptCheckAndResponse(DmtpPacket pPacket, long pTimeout) {
        return receiptCheckAndResponse(pPacket, pTimeout, false);
    }

    private class MessageReceiver implements Runnable {
        public volatile boolean shouldRun = true;
        private Thread thread = null;

        public void run() {
            DmtpPacket packet = null;
            DeviceMessage msg = null;

            try {

                while (shouldRun) {
                    packet = receive();
                    if (packet == null) continue;
                    log.debug("Received packet");

                    if(packet.getIsReturnReceipt()) {
                        log.debug("Return Receipt");
                        m_receiptQueue.write(packet);
                    } else {
                        log.debug("Regular packet");
                        if(packet.getNeedsReceipt()) {
                            log.debug("Needs receipt - sending");
                            sendReturnReceipt(packet);
                        }

                        msg = packet.getMessage();
                        //Need to concatenate multiple chunks
                        if(packet.getTotalChunks() > 1) {
                            while(packet.getCurrentChunk() < packet.getTotalChunks()) {
                                DmtpPacket next = receive();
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

                        m_recvMessageQueue.write(msg);
                    }
                }
            }  catch (IllegalArgumentException e) {
                log.error(e);
            } catch (IOException e) {
                log.error(e);
            } finally {
                close();
                thread = null;
            }
        }

        public void start(String desc) {
            this.shouldRun = true;
            if (this.thread == null) {
                this.thread = new Thread(this, desc);
                this.thread.start();
            }
        }

        public void stop() {
            this.shouldRun = false;
        }

    }

    protected void startRecvMessageThread(String desc) {
        this.receiver.start(desc);
    }

    protected void stopRecvMessageThread() {
        this.receiver.stop();
    }

    public DeviceStatusListener[] removeAllListeners() {
        DeviceStatusListener[] arr;
        synchronized (this.m_deviceListeners) {
            DeviceStatusListener[] larray = new DeviceStatusListener[0];
            arr = this.m_deviceListeners.toArray(larray);
            this.m_deviceListeners.removeAllElements();
        }
        return arr;
    }

    /**
     * Notifies all registered listeners that the device has been connected
     */
    protected void fireDeviceConnected(final short deviceId) {
        Vector<DeviceStatusListener> copy;
        synchronized (this.m_deviceListeners) {
            copy = (Vector<DeviceStatusListener>)this.m_deviceListeners.clone();
        }
        for (final DeviceStatusListener listener : copy) {
            startDeviceConnectedThread(listener, deviceId);
        }
    }

    /**
     * Notifies all registered listeners that the device has been disconnected
     */
    protected void fireDeviceDisconnected(final short deviceId) {
        Vector<DeviceStatusListener> copy;
        synchronized (this.m_deviceListeners) {
            copy = (Vector<DeviceStatusListener>)this.m_deviceListeners.clone();
        }
        for (final DeviceStatusListener listener : copy) {
            listener.deviceDisconnected(deviceId);
        }
    }


}
