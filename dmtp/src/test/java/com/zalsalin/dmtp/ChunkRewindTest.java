/*
 * Drives receiptCheckAndResponse directly by writing receipts into the shared UdpDevice's receipt
 * queue, then checks that a negative receipt rewinds the chunk counter and that out-of-range
 * rewinds and short packets raise IllegalArgumentException. packetAtChunk builds a fresh packet
 * for the 2500-byte message and advances it with nextBufferToSend, so its current chunk equals the
 * argument.
 */
package com.zalsalin.dmtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

/**
 * What dmtp's AbstractDmtpDevice and DmtpPacket do differently from dmtp-core's.
 */
public class ChunkRewindTest
{
    private final UdpDevice device = UdpDevice.getInstance();
    private final DeviceMessage message = Recorder.message(2500, null);
    private final ByteBuffer buffer = ByteBuffer.allocate(UdpDmtpPacket.MAX_PACKET_SIZE);

    private DmtpPacket packetAtChunk(int chunk)
    {
        DmtpPacket packet = new UdpDmtpPacket(message);
        for (int i = 0; i < chunk; i++) {
            packet.nextBufferToSend(buffer);
        }
        return packet;
    }

    @Test
    public void negativeReceiptForAnotherChunkResendsThatChunk()
    {
        DmtpPacket packet = packetAtChunk(3);
        device.m_receiptQueue.write(DmtpPacketTest.receipt(packetAtChunk(2), false));
        // Trace: the packet is at chunk 3 and the negative receipt names chunk 2, so the counter
        // becomes 1 and the next buffer carries the second slice of data, labelled chunk 2.
        // willRetry is true, so no error event fires.
        assertFalse(device.receiptCheckAndResponse(packet, 10, true));
        DmtpPacket resent = new UdpDmtpPacket(DmtpPacketTest.written(packet));
        int userData = packet.maxUserDataSize();
        assertEquals(2, resent.getCurrentChunk());
        assertArrayEquals(Arrays.copyOfRange(message.getData(), userData, 2 * userData), resent.getMessage().getData());
    }

    @Test
    public void rewindOutsideTheChunksIsRefused()
    {
        final DmtpPacket packet = packetAtChunk(1);
        // A receipt from a packet at chunk 0 differs from chunk 1, so the rewind asks for chunk
        // -1, which setCurrentChunk refuses.
        device.m_receiptQueue.write(DmtpPacketTest.receipt(packetAtChunk(0), false));
        assertThrows(IllegalArgumentException.class, () -> device.receiptCheckAndResponse(packet, 10, true));
        assertThrows(IllegalArgumentException.class, () -> packet.setCurrentChunk((short)4, (short)3));
    }

    @Test
    public void declaredLengthLongerThanTheBytesIsRefused()
    {
        // The int at offset 4 claims more bytes than the 20 the buffer holds, and the parser must
        // refuse it rather than read past the end.
        final ByteBuffer shortPacket = ByteBuffer.allocate(20).putInt(4, 12 + 100);
        assertThrows(IllegalArgumentException.class, () -> new UdpDmtpPacket(shortPacket));
    }
}
