/*
 * Adds the UDP error path to the inherited round-trip tests. A socket bound on the device's port
 * receives datagrams but never answers, so each send attempt times out waiting for a receipt. The
 * test checks that send fails after three attempts with exactly one error event, and that exactly
 * three datagrams reached the peer.
 */
package com.zalsalin.dmtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.junit.Test;

/**
 * The UDP round trip of dmtp-core, here through the whole program, and its error path.
 */
public class UdpDeviceTest extends UdpRoundTripTest
{
    @Test
    public void sendWithNoReceiptFailsAfterThreeTries() throws Exception
    {
        final DatagramSocket silentPeer = new DatagramSocket(UdpDevice.LOAD_DMTP_PORT, InetAddress.getLoopbackAddress());
        UdpDevice udpDevice = (UdpDevice)device;
        long lWaitTime = udpDevice.getResponseWaitTime();
        // The wait drops to 100 ms so three attempts take about 300 ms. It is restored in finally
        // because the device is the shared singleton.
        udpDevice.setResponseWaitTime(100);
        try {
            assertTrue(device.open("localhost"));
            assertFalse(device.send(Recorder.message(10, recorder)));
            // The first two attempts pass willRetry true and fire nothing, so only the last
            // attempt reports an error.
            assertEquals("error", recorder.sent.poll());
            assertNull(recorder.sent.poll());
            silentPeer.setSoTimeout(200);
            for (int i = 0; i < 3; i++) {
                silentPeer.receive(new DatagramPacket(new byte[100], 100));
            }
            // A fourth receive timing out shows no fourth attempt was sent.
            assertThrows(SocketTimeoutException.class, () -> silentPeer.receive(new DatagramPacket(new byte[100], 100)));
        } finally {
            udpDevice.setResponseWaitTime(lWaitTime);
            silentPeer.close();
        }
    }
}
