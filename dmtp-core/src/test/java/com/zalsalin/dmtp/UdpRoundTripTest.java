package com.zalsalin.dmtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalsalin.stubs.EchoDevice;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The UDP round trip through the echo device. The dmtp module runs it again, on its own UdpDevice.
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
     * A device sends a message of three chunks that each ask for a receipt, with a receipt for the
     * caller after the first chunk and a pause before the last that outlasts a receive.
     */
    @Test
    public void chunksFromTheDeviceAreEachReceiptedAndJoined() throws Exception
    {
        DatagramSocket peer = new DatagramSocket(UdpDevice.LOAD_DMTP_PORT, InetAddress.getLoopbackAddress());
        try {
            peer.setSoTimeout(5000);
            assertTrue(device.open("localhost"));
            DeviceMessage hello = Recorder.message(10, null);
            hello.setReceiptRequired(false);
            assertTrue(device.send(hello));
            DatagramPacket in = new DatagramPacket(new byte[100], 100);
            peer.receive(in);
            SocketAddress caller = in.getSocketAddress();

            DeviceMessage message = Recorder.message(2500, null);
            DmtpPacket packet = new UdpDmtpPacket(message);
            ByteBuffer chunk = DmtpPacketTest.written(packet);
            peer.send(new DatagramPacket(chunk.array(), chunk.limit(), caller));
            ByteBuffer receipt = ByteBuffer.allocate(16);
            packet.sendReturnReceipt(receipt);
            peer.send(new DatagramPacket(receipt.array(), 16, caller));
            chunk = DmtpPacketTest.written(packet);
            peer.send(new DatagramPacket(chunk.array(), chunk.limit(), caller));
            Thread.sleep(700);
            chunk = DmtpPacketTest.written(packet);
            peer.send(new DatagramPacket(chunk.array(), chunk.limit(), caller));

            for (int i = 1; i <= 3; i++) {
                peer.receive(in);
                DmtpPacket answer = new UdpDmtpPacket(ByteBuffer.wrap(in.getData(), 0, in.getLength()));
                assertTrue(answer.getIsReturnReceipt());
                assertEquals(i, answer.getCurrentChunk());
            }
            assertArrayEquals(message.getData(), Recorder.next(recorder.received).getData());
            DmtpPacket caught = (DmtpPacket)((AbstractDmtpDevice)device).m_receiptQueue.read(0);
            assertEquals(1, caught.getCurrentChunk());
        } finally {
            peer.close();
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
