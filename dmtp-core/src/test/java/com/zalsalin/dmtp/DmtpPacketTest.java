/*
 * Checks how UdpDmtpPacket splits a message into chunks, lays out each datagram and parses it
 * back, and how receipts carry the chunk numbers. The written and receipt helpers are also used by
 * the device tests to build chunks and receipts by hand.
 */
package com.zalsalin.dmtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class DmtpPacketTest
{
    /**
     * This is the data per chunk. Each datagram adds 16 bytes of header: 12 before the data and
     * two chunk-number shorts after it.
     */
    private static final int USER_DATA = UdpDmtpPacket.MAX_PACKET_SIZE - 16;

    private final Recorder recorder = new Recorder();

    /**
     * The packet's next buffer, written and flipped for reading.
     */
    public static ByteBuffer written(DmtpPacket packet)
    {
        // Each call writes the next chunk and advances the packet, so the second call yields chunk
        // 2.
        ByteBuffer buffer = ByteBuffer.allocate(UdpDmtpPacket.MAX_PACKET_SIZE);
        packet.nextBufferToSend(buffer);
        buffer.flip();
        return buffer;
    }

    /**
     * The receipt the device would send for the packet's current chunk, positive or negative.
     */
    public static DmtpPacket receipt(DmtpPacket packet, boolean ok)
    {
        // A receipt is header only, 16 bytes long. Clearing bit 0x20 of byte 8 makes it read as a
        // negative receipt.
        ByteBuffer buffer = ByteBuffer.allocate(16);
        packet.sendReturnReceipt(buffer);
        if (!ok) {
            buffer.put(8, (byte)(buffer.get(8) & ~0x20));
        }
        buffer.flip();
        return new UdpDmtpPacket(buffer);
    }

    @Test
    public void longMessageGoesInNumberedChunksAndReportsEach()
    {
        // A message of 2 * USER_DATA + 100 bytes makes three chunks: USER_DATA bytes, USER_DATA
        // bytes, then 100 bytes.
        DeviceMessage message = Recorder.message(2 * USER_DATA + 100, recorder);
        DmtpPacket packet = new UdpDmtpPacket(message);
        for (int chunk = 1; chunk <= 3; chunk++) {
            ByteBuffer buffer = written(packet);
            int dataLength = chunk < 3 ? USER_DATA : 100;
            // The length field at offset 4 holds 12 plus the data length, four less than the
            // datagram. For example, the last chunk is 116 bytes long and its field holds 112.
            assertEquals(16 + dataLength, buffer.limit());
            assertEquals(12 + dataLength, buffer.getInt(4));
            byte[] data = new byte[dataLength];
            buffer.position(12);
            buffer.get(data);
            // Chunk 3's data starts at 2 * USER_DATA in the message. The current and total chunk
            // shorts follow the data directly.
            int from = (chunk - 1) * USER_DATA;
            assertArrayEquals(Arrays.copyOfRange(message.getData(), from, from + dataLength), data);
            assertEquals(chunk, buffer.getShort());
            assertEquals(3, buffer.getShort());
            // Each confirmed chunk reports part ok except the last, which reports ok for the whole
            // message.
            packet.firePacketSendOK();
        }
        assertEquals(Arrays.asList("part ok 1/3", "part ok 2/3", "ok"), Arrays.asList(recorder.sent.toArray()));
    }

    @Test
    public void writtenPacketParsesBack()
    {
        DeviceMessage message = Recorder.message(2 * USER_DATA + 100, null);
        message.setService("ABCD");
        DmtpPacket packet = new UdpDmtpPacket(message);
        // The first write uses up chunk 1, so the parsed datagram is chunk 2. It carries the
        // service name and the second slice of data.
        written(packet);
        DmtpPacket parsed = new UdpDmtpPacket(written(packet));
        assertEquals("ABCD", parsed.getMessage().getService());
        assertArrayEquals(Arrays.copyOfRange(message.getData(), USER_DATA, 2 * USER_DATA), parsed.getMessage().getData());
        assertEquals(2, parsed.getCurrentChunk());
        assertEquals(3, parsed.getTotalChunks());
        // Recorder.message requires a receipt, so a data chunk asks for one and is not itself a
        // receipt.
        assertTrue(parsed.getNeedsReceipt());
        assertFalse(parsed.getIsReturnReceipt());
    }

    @Test
    public void malformedBuffersAreRefused()
    {
        // A length field of 11 gives a data length of -1, and one of 12 + USER_DATA + 1 gives one
        // byte more than a chunk holds. The 15-byte buffer is shorter than the header.
        final ByteBuffer negative = ByteBuffer.allocate(16).putInt(4, 11);
        final ByteBuffer overMax = ByteBuffer.allocate(16).putInt(4, 12 + USER_DATA + 1);
        assertThrows(IllegalArgumentException.class, () -> new UdpDmtpPacket(ByteBuffer.allocate(15)));
        assertThrows(IllegalArgumentException.class, () -> new UdpDmtpPacket(negative));
        assertThrows(IllegalArgumentException.class, () -> new UdpDmtpPacket(overMax));
    }

    @Test
    public void returnReceiptCarriesTheChunk()
    {
        // After the first write the packet is on chunk 1 of 3. Its receipt carries those numbers,
        // is positive, and asks for no receipt in return.
        DmtpPacket packet = new UdpDmtpPacket(Recorder.message(2500, null));
        written(packet);
        DmtpPacket receipt = receipt(packet, true);
        assertTrue(receipt.getIsReturnReceipt());
        assertTrue(receipt.getReturnReceiptValue());
        assertFalse(receipt.getNeedsReceipt());
        assertEquals(1, receipt.getCurrentChunk());
        assertEquals(3, receipt.getTotalChunks());
    }
}
