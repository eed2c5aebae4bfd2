package com.zalsalin.dmtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * USB through the stand-in libusbdmtp.so, one attached device with id 1 and handle 1.
 */
public class WindowsUsbDeviceTest
{
    private static final WindowsUsbDevice device = (WindowsUsbDevice)DmtpDeviceFactory.createDevice(DmtpProtocolType.USB);

    private final Recorder recorder = new Recorder();

    @BeforeClass
    public static void init()
    {
        assertEquals(WindowsUsbDevice.USB_OK, device.init());
    }

    @Before
    public void open() throws InterruptedException
    {
        device.addListener(recorder);
        device.addReceiver(recorder);
        assertTrue(device.open("usb"));
        assertEquals("connected 1", Recorder.next(recorder.status));
    }

    @After
    public void close() throws InterruptedException
    {
        device.close();
        Recorder.awaitReceiveThreads();
        device.removeListener(recorder);
        device.removeReceiver(recorder);
    }

    /**
     * The messages are sent back to back, so each one that comes back asks for its receipt while
     * the next is being sent. Each send waits up to 30 s for its own receipt.
     */
    @Test(timeout = 15000)
    public void messagesInARowComeBackAfterTheirReceipts() throws InterruptedException
    {
        List<DeviceMessage> messages = new ArrayList<DeviceMessage>();
        for (int i = 0; i < 10; i++) {
            DeviceMessage message = Recorder.message(100 + i, recorder);
            messages.add(message);
            assertTrue(device.send(message));
            assertEquals("ok", Recorder.next(recorder.sent));
        }
        recorder.assertCameBackOnce(messages);
    }

    @Test
    public void deviceMessageSendsThroughTheUsbDevice() throws IOException, InterruptedException
    {
        DeviceMessage message = Recorder.message(100, null);
        assertTrue(message.send(recorder));
        assertEquals("ok", Recorder.next(recorder.sent));
        assertArrayEquals(message.getData(), Recorder.next(recorder.received).getData());
    }

    @Test
    public void dataFromAnotherHandleIsDropped() throws InterruptedException
    {
        DeviceMessage other = Recorder.message(10, null);
        DeviceMessage own = Recorder.message(20, null);
        for (DeviceMessage message : new DeviceMessage[] { other, own }) {
            ByteBuffer buffer = ByteBuffer.allocateDirect(100);
            new UsbDmtpPacket(message).nextBufferToSend(buffer);
            buffer.flip();
            device.dataReady(message == own ? 1 : 2, buffer);
        }
        assertArrayEquals(own.getData(), Recorder.next(recorder.received).getData());
    }

    @Test
    public void detachedDeviceIsOpenedThroughOpenDeviceAgain() throws InterruptedException
    {
        device.deviceDetached((short)1, 1);
        assertEquals("disconnected 1", Recorder.next(recorder.status));
        assertTrue(device.open("usb"));
        // 1 is the id OpenDevice's attach gives; an open without it would report the cleared 0
        assertEquals("connected 1", Recorder.next(recorder.status));
    }

    @Test
    public void closedDeviceIsOpenedThroughOpenDeviceAgain() throws InterruptedException
    {
        assertTrue(device.close());
        assertEquals("disconnected 1", Recorder.next(recorder.status));
        // the old receive thread ends with a close of its own, which reports again, and which
        // would close a device reopened before it ends
        Recorder.awaitReceiveThreads();
        recorder.status.clear();
        assertTrue(device.open("usb"));
        assertEquals("connected 1", Recorder.next(recorder.status));
        DeviceMessage message = Recorder.message(10, recorder);
        assertTrue(device.send(message));
        assertEquals("ok", Recorder.next(recorder.sent));
        assertArrayEquals(message.getData(), Recorder.next(recorder.received).getData());
    }
}
