package com.zalsalin.dmtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalsalin.stubs.EchoDevice;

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
    public void messageComesBackAfterItsReceipts() throws Exception
    {
        EchoDevice echo = new EchoDevice();
        echo.start();
        try {
            roundTrip(device, recorder, 2500);
        } finally {
            echo.stop();
        }
    }

    /**
     * Opens the device on the echo device, sends a message of three chunks that requires a
     * receipt, sees it come back whole, and closes the device.
     */
    public static void roundTrip(DmtpDevice device, Recorder recorder, int size) throws InterruptedException
    {
        assertTrue(device.open("localhost"));
        assertEquals("connected 0", Recorder.next(recorder.status));
        DeviceMessage message = Recorder.message(size, recorder);
        assertTrue(device.send(message));
        assertEquals("part ok 1/3", Recorder.next(recorder.sent));
        assertEquals("part ok 2/3", Recorder.next(recorder.sent));
        assertEquals("ok", Recorder.next(recorder.sent));
        assertArrayEquals(message.getData(), Recorder.next(recorder.received).getData());
        assertTrue(device.close());
        assertEquals("disconnected 0", Recorder.next(recorder.status));
    }
}
