/*
 * Runs the TCP device against two peers. The first test sends a three-chunk message through the
 * EchoDevice stub and checks it comes back through the shared round-trip helper. The second acts
 * as the device with a loopback ServerSocket: one thread sends two-chunk messages while the main
 * thread floods the device with requests, then every packet read back is checked as either a
 * receipt or an intact data chunk.
 */
package com.zalsalin.dmtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalsalin.stubs.EchoDevice;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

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
            // Two full chunks of user data plus 100 bytes, so the message needs three chunks.
            UdpRoundTripTest.roundTrip(device, recorder, 2 * (TcpDmtpPacket.MAX_PACKET_SIZE - 16) + 100, 1);
        } finally {
            device.removeListener(recorder);
            device.removeReceiver(recorder);
            echo.stop();
            Recorder.awaitReceiveThreads();
        }
    }

    /**
     * The device asks for receipts while messages of two chunks are being sent to it; every chunk
     * and every receipt reaches it whole.
     */
    @Test
    public void receiptsSentDuringChunksLeaveBothWhole() throws Exception
    {
        final int messages = 50;
        final int requests = 2000;
        final int userData = TcpDmtpPacket.MAX_PACKET_SIZE - 16;
        final DmtpDevice device = DmtpDeviceFactory.createDevice(DmtpProtocolType.TCP);
        final DeviceMessage message = Recorder.message(2 * userData, null);
        // Bound to loopback on the device's fixed port, so open("localhost") connects to this
        // socket.
        ServerSocket server = new ServerSocket(TcpDevice.LOAD_DMTP_PORT, 50, InetAddress.getLoopbackAddress());
        try {
            device.init();
            assertTrue(device.open("localhost"));
            Socket peer = server.accept();
            // A missing or truncated packet then fails the read after ten seconds instead of
            // hanging the test.
            peer.setSoTimeout(10000);
            new Thread("Tcp sender") {
                public void run() {
                    for (int i = 0; i < messages; i++) {
                        device.send(message);
                    }
                }
            }.start();
            ByteBuffer request = ByteBuffer.allocate(100);
            // request.position() afterwards is the packet's length, which limits each write below
            // to exactly one packet.
            new TcpDmtpPacket(Recorder.message(10, null)).nextBufferToSend(request);
            OutputStream out = peer.getOutputStream();
            for (int i = 0; i < requests; i++) {
                out.write(request.array(), 0, request.position());
            }
            out.flush();

            DataInputStream in = new DataInputStream(peer.getInputStream());
            int receipts = 0;
            // Each message yields two data chunks and each request one receipt, so 2000 + 2 * 50 =
            // 2100 packets are expected.
            for (int i = 0; i < requests + 2 * messages; i++) {
                DmtpPacket packet = new TcpDmtpPacket(in);
                if (packet.getIsReturnReceipt()) {
                    receipts++;
                } else {
                    // Chunks count from 1, so chunk 2 must hold bytes userData to 2 * userData of
                    // the message.
                    int from = (packet.getCurrentChunk() - 1) * userData;
                    assertArrayEquals(Arrays.copyOfRange(message.getData(), from, from + userData), packet.getMessage().getData());
                }
            }
            assertEquals(requests, receipts);
        } finally {
            device.close();
            server.close();
            Recorder.awaitReceiveThreads();
        }
    }
}
