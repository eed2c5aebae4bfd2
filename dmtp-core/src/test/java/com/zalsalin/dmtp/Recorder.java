/*
 * Test double that acts as status listener, message receiver and message sender. It turns each
 * callback into an entry on a blocking queue, so tests running on other threads can wait for it.
 * Status events and send outcomes are stored as short strings such as connected 0 or part ok 1/3,
 * while received messages are stored as they are.
 */
package com.zalsalin.dmtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Records what a device reports to its caller, for the tests to wait on.
 */
public class Recorder implements DeviceStatusListener, DeviceMessageReceiver, DeviceMessageSender
{
    public final BlockingQueue<String> status = new LinkedBlockingQueue<String>();
    public final BlockingQueue<String> sent = new LinkedBlockingQueue<String>();
    public final BlockingQueue<DeviceMessage> received = new LinkedBlockingQueue<DeviceMessage>();

    public static <T> T next(BlockingQueue<T> queue) throws InterruptedException
    {
        // Returns null if nothing arrives within 10 s, so the caller's assertion fails instead of
        // hanging.
        return queue.poll(10, TimeUnit.SECONDS);
    }

    /**
     * Waits for the receive threads of closed devices to end, so a reopened device is not closed
     * by its old thread.
     */
    public static void awaitReceiveThreads() throws InterruptedException
    {
        // The live threads are taken once as a snapshot. join(5000) waits at most 5 s for each one
        // and returns at once for a thread that has already ended.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Recv ")) {
                thread.join(5000);
            }
        }
    }

    public static DeviceMessage message(int size, DeviceMessageSender sender)
    {
        DeviceMessage message = new DeviceMessage();
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // Each byte is i * 7 truncated to a byte; for example, i = 37 gives 259, stored as 3.
            // This gives the data a pattern that changes byte to byte rather than all zeros.
            data[i] = (byte)(i * 7);
        }
        message.setData(data);
        // Receipts are required, so sending waits for one per chunk. The sender, which may be
        // null, gets the outcome callbacks.
        message.setReceiptRequired(true);
        message.setSender(sender);
        return message;
    }

    /**
     * Checks that the messages came back in order, each once and whole, with nothing after them.
     */
    public void assertCameBackOnce(List<DeviceMessage> messages) throws InterruptedException
    {
        for (DeviceMessage message : messages) {
            // Only the contents are compared, so a copy rebuilt from datagrams still matches.
            assertArrayEquals(message.getData(), next(received).getData());
        }
        // Then it waits 500 ms to confirm that no duplicate or extra message follows.
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));
    }

    public void deviceConnected(short deviceID)
    {
        status.add("connected " + deviceID);
    }

    public void deviceDisconnected(short deviceID)
    {
        status.add("disconnected " + deviceID);
    }

    public boolean acceptsType(DeviceMessage msg)
    {
        return true;
    }

    public boolean onMessageReceived(DeviceMessage msg)
    {
        received.add(msg);
        // Returning true claims the message, which the dispatcher test relies on to keep it from
        // later receivers.
        return true;
    }

    public void sendOk(DeviceMessage message)
    {
        sent.add("ok");
    }

    public void sendPartOk(DeviceMessage message, int currentChunk, int totalChunks)
    {
        sent.add("part ok " + currentChunk + "/" + totalChunks);
    }

    public void sendError(DeviceMessage message)
    {
        sent.add("error");
    }
}
