package com.zalsalin.dmtp;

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
            UdpRoundTripTest.roundTrip(device, recorder, 2 * (TcpDmtpPacket.MAX_PACKET_SIZE - 16) + 100, 1);
        } finally {
            device.removeListener(recorder);
            device.removeReceiver(recorder);
            echo.stop();
            Recorder.awaitReceiveThreads();
        }
    }
}
