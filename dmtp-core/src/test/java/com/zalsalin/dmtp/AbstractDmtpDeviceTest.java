/*
 * Exercises AbstractDmtpDevice through the shared UdpDevice singleton: the receipt check, listener
 * registration and the static message dispatcher, plus the device factory. Every test uses the
 * same singleton, and all devices share one dispatcher. So the tests reset what they change on the
 * singleton: the connected flag, the listeners and the receivers.
 */
package com.zalsalin.dmtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zalsalin.dmtp.util.ObjectQueueWrap;

import java.nio.ByteBuffer;

import org.junit.Test;

public class AbstractDmtpDeviceTest
{
    private final UdpDevice device = UdpDevice.getInstance();
    private final Recorder recorder = new Recorder();

    @Test
    public void receiptCheckTakesOnlyAPositiveReceiptForThePacket()
    {
        // A 2500-byte message spans three chunks. Writing the first buffer moves the packet to
        // chunk 1 of 3, which is the chunk the receipts below must match.
        DmtpPacket packet = new UdpDmtpPacket(Recorder.message(2500, recorder));
        packet.nextBufferToSend(ByteBuffer.allocate(UdpDmtpPacket.MAX_PACKET_SIZE));

        // With the receipt queue empty, the 10 ms read returns null. When willRetry is true the
        // error callback is held back; when it is false the callback fires.
        assertFalse(device.receiptCheckAndResponse(packet, 10, true));
        assertNull(recorder.sent.poll());
        assertFalse(device.receiptCheckAndResponse(packet, 10, false));
        assertEquals("error", recorder.sent.poll());

        // Two receipts fail here: a negative one, then a positive one whose chunk numbers belong
        // to another packet. Because willRetry is true, neither failure reports anything to the
        // sender.
        device.m_receiptQueue.write(DmtpPacketTest.receipt(packet, false));
        assertFalse(device.receiptCheckAndResponse(packet, 10, true));
        device.m_receiptQueue.write(DmtpPacketTest.receipt(new UdpDmtpPacket(Recorder.message(10, null)), true));
        assertFalse(device.receiptCheckAndResponse(packet, 10, true));
        assertNull(recorder.sent.poll());

        // Only a positive receipt for chunk 1/3 succeeds. Since this is not the last chunk, the
        // sender hears part ok rather than ok.
        device.m_receiptQueue.write(DmtpPacketTest.receipt(packet, true));
        assertTrue(device.receiptCheckAndResponse(packet, 10, true));
        assertEquals("part ok 1/3", recorder.sent.poll());
    }

    @Test
    public void listenerAddedWhileConnectedIsToldAtOnce() throws InterruptedException
    {
        // While the device is marked connected, addListener notifies the new listener on its own
        // thread. The test therefore waits up to 10 s for the event, which carries device ID 0.
        device.setConnected(true);
        try {
            device.addListener(recorder);
            assertEquals("connected 0", Recorder.next(recorder.status));
        } finally {
            // Reset so later tests on the same singleton start disconnected.
            device.setConnected(false);
        }
        // removeAllListeners returns the registered listeners and empties the list, so a second
        // call gives an empty array.
        assertArrayEquals(new DeviceStatusListener[] { recorder }, device.removeAllListeners());
        assertEquals(0, device.removeAllListeners().length);
    }

    @Test
    public void dispatcherHandsAMessageToTheFirstReceiverThatTakesIt() throws InterruptedException
    {
        // Each message is offered to the receivers in this order. refusing rejects the type, and
        // declining records the message but returns false. The test expects the first message to
        // stop at recorder, and the second message, sent after recorder is removed, to reach
        // later.
        Recorder refusing = new Recorder() {
            public boolean acceptsType(DeviceMessage msg) {
                return false;
            }
        };
        Recorder declining = new Recorder() {
            public boolean onMessageReceived(DeviceMessage msg) {
                super.onMessageReceived(msg);
                return false;
            }
        };
        Recorder later = new Recorder();
        Recorder[] receivers = { refusing, declining, recorder, later };
        // init starts the static dispatcher, which reads m_recvMessageQueue on behalf of all
        // devices.
        device.init();
        // a second dispatcher, with its own queue, leaves the devices' dispatcher on theirs
        new MessageDispatcher(new ObjectQueueWrap<DeviceMessage>());
        for (Recorder receiver : receivers) {
            device.addReceiver(receiver);
        }
        try {
            DeviceMessage first = new DeviceMessage();
            DeviceMessage second = new DeviceMessage();
            AbstractDmtpDevice.m_recvMessageQueue.write(first);
            assertSame(first, Recorder.next(recorder.received));
            device.removeReceiver(recorder);
            AbstractDmtpDevice.m_recvMessageQueue.write(second);
            assertSame(second, Recorder.next(later.received));
            assertSame(first, declining.received.poll());
            assertNull(refusing.received.poll());
        } finally {
            // Receivers are removed whatever the outcome, because the shared dispatcher outlives
            // the test.
            for (Recorder receiver : receivers) {
                device.removeReceiver(receiver);
            }
        }
    }

    @Test
    public void factoryGivesEachTypesDevice()
    {
        // The factory returns each transport's singleton and throws IllegalArgumentException for a
        // null type.
        assertSame(UdpDevice.getInstance(), DmtpDeviceFactory.createDevice(DmtpProtocolType.UDP));
        assertSame(TcpDevice.getInstance(), DmtpDeviceFactory.createDevice(DmtpProtocolType.TCP));
        assertSame(WindowsUsbDevice.getInstance(), DmtpDeviceFactory.createDevice(DmtpProtocolType.USB));
        assertThrows(IllegalArgumentException.class, () -> DmtpDeviceFactory.createDevice(null));
    }
}
