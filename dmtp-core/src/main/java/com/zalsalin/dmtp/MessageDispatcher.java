/*
 * Runs one background thread that polls a shared queue and offers each message to registered
 * receivers in the order they were added, stopping at the first whose acceptsType and
 * onMessageReceived both return true. start resets the volatile stop flag and creates a thread
 * only when none is recorded; stop only sets the flag, so the loop exits after its current read or
 * dispatch returns.
 */
package com.zalsalin.dmtp;

import com.zalsalin.dmtp.util.ObjectQueueWrap;

import java.util.Vector;

/**
 * Pushes messages to the receivers
 */
class MessageDispatcher implements Runnable {
    private final ObjectQueueWrap<DeviceMessage> m_receiveMsgQ;
    private Thread m_recvThread = null;

    private final Vector<DeviceMessageReceiver> m_receivers = new Vector<DeviceMessageReceiver>();
    private volatile boolean m_stoppingReceiveQueue = false;


    public MessageDispatcher( ObjectQueueWrap<DeviceMessage> queue) {
        m_receiveMsgQ = queue;
    }

    public void start() {
        m_stoppingReceiveQueue = false;
        if (m_recvThread == null) {
            m_recvThread = new Thread(this, "MessageDispatcher");
            m_recvThread.start();
        }
    }

    public void stop() {
        m_stoppingReceiveQueue = true;
    }

    public void run() {
        while(!m_stoppingReceiveQueue)
        {
            try {
                DeviceMessage msg =
                    m_receiveMsgQ.read(1000);

                if ( msg != null ) {
                    // Holding the lock makes addReceiver and removeReceiver wait until this
                    // message's delivery finishes.
                    synchronized (m_receivers) {
                        for ( DeviceMessageReceiver receiver : m_receivers ) {
                            if ( receiver.acceptsType(msg) && receiver.onMessageReceived(msg) )
                                break;
                        }
                    }
                } else {
                    // A null read means nothing arrived, so pause before polling again.
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) { //interrupted while waiting
            }
        }
        // Clearing the field lets a later start create a fresh thread.
        m_recvThread = null;
    }

    public void addReceiver(DeviceMessageReceiver receiver) {
        if ( receiver != null ) {
            synchronized(m_receivers) {
                m_receivers.add(receiver);
            }
        }
    }

    public void removeReceiver(DeviceMessageReceiver receiver) {
        synchronized(m_receivers) {
            m_receivers.remove(receiver);
        }
    }
}
