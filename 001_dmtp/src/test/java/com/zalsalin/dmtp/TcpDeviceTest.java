package com.zalsalin.dmtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalsalin.stubs.EchoDevice;

import org.junit.Test;

public class TcpDeviceTest
{
    @Test
    public void messageOverOnePacketGoesInChunksAndComesBack() throws Exception
    {
        Recorder recorder = new Recorder();
        DmtpDevice device = DmtpDeviceFactory.createDevice(DmtpProtocolType.TCP);
        EchoDevice echo = new EchoDevice();
        echo.start();
        try {
            device.init();
            device.addListener(recorder);
            device.addReceiver(recorder);
            assertTrue(device.open("localhost"));
            assertEquals("connected 0", Recorder.next(recorder.status));
            DeviceMessage message = Recorder.message(2 * (TcpDmtpPacket.MAX_PACKET_SIZE - 16) + 100, recorder);
            assertTrue(device.send(message));
            assertEquals("part ok 1/3", Recorder.next(recorder.sent));
            assertEquals("part ok 2/3", Recorder.next(recorder.sent));
            assertEquals("ok", Recorder.next(recorder.sent));
            assertArrayEquals(message.getData(), Recorder.next(recorder.received).getData());
            assertTrue(device.close());
            assertEquals("disconnected 0", Recorder.next(recorder.status));
        } finally {
            device.removeListener(recorder);
            device.removeReceiver(recorder);
            echo.stop();
            Recorder.awaitReceiveThreads();
        }
    }
}
