package com.zalsalin.dmtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalsalin.stubs.EchoDevice;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The UDP round trip through the echo device. 001_dmtp runs it again, on its own UdpDevice.
 */
public class UdpRoundTripTest
{
    protected final Recorder recorder = new Recorder();
    protected final DmtpDevice device = DmtpDeviceFactory.createDevice(DmtpProtocolType.UDP);

    @Before
    public void addRecorder()
    {
        device.init();
        device.addListener(recorder);
        device.addReceiver(recorder);
    }

    @After
    public void removeRecorder() throws InterruptedException
    {
        device.close();
        device.removeListener(recorder);
        device.removeReceiver(recorder);
        Recorder.awaitReceiveThreads();
    }

    @Test
    public void messagesInARowComeBackAfterTheirReceipts() throws Exception
    {
        EchoDevice echo = new EchoDevice();
        echo.start();
        try {
            roundTrip(device, recorder, 2500, 1000);
        } finally {
            echo.stop();
        }
    }

    /**
     * Opens the device on the echo device, sends count messages of three chunks that require a
     * receipt back to back, sees each come back once, whole, and closes the device. The messages
     * that come back ask for receipts while the next ones are being sent. Neighbouring messages
     * differ in size, from size to size + 499.
     */
    public static void roundTrip(DmtpDevice device, Recorder recorder, int size, int count) throws InterruptedException
    {
        assertTrue(device.open("localhost"));
        assertEquals("connected 0", Recorder.next(recorder.status));
        List<DeviceMessage> messages = new ArrayList<DeviceMessage>();
        for (int i = 0; i < count; i++) {
            messages.add(Recorder.message(size + i % 500, recorder));
        }
        for (DeviceMessage message : messages) {
            assertTrue(device.send(message));
        }
        for (int i = 0; i < count; i++) {
            assertEquals("part ok 1/3", Recorder.next(recorder.sent));
            assertEquals("part ok 2/3", Recorder.next(recorder.sent));
            assertEquals("ok", Recorder.next(recorder.sent));
        }
        recorder.assertCameBackOnce(messages);
        assertTrue(device.close());
        assertEquals("disconnected 0", Recorder.next(recorder.status));
    }
}
