package com.zalsalin.dmtp;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents a single DMTP packet
 */
abstract class DmtpPacket {

    private static Log log = LogFactory.getLog(DmtpPacket.class);
    protected static final short SERVICE_SIZE = 4;

    protected static final short DMTP_HEAD_SIZE = 16;
    /// Minimum packet size is DMTP_HEAD_SIZE
    /// Minimum data payload size is zero
    protected static final short MINIMUM_PACKET_SIZE = DMTP_HEAD_SIZE;

    protected static final String properties_file = "dmtp.properties";

    ///sets the bit that flags a receipt
    private static final byte RECEIPT_BIT = (byte)(1<<7);
    ///sets the bit that flags this as a receipt
    private static final byte RETURN_RECEIPT_BIT = (byte)(1<<6);
    ///sets the bit that flags the return receipt result
    ///1 = ok, 0 = error
    private static final byte RETURN_RECEIPT_VALUE_BIT = (byte)(1<<5);

    private byte[] m_service = new byte[SERVICE_SIZE];
    private byte m_flags1 = 0;
    private byte m_flags2 = 0;
    private byte m_flags3 = 0;
    private byte m_flags4 = 0;
    private short m_totalChunks = 0;
    private short m_currentChunk = 0;
    private DeviceMessage m_deviceMessage = null;

    public DmtpPacket(DeviceMessage message) throws IllegalArgumentException {
        initOutPacket(message);
        if(message.isReceiptRequired()) setNeedsReceipt();
    }

    public DmtpPacket(ByteBuffer buffer) throws IllegalArgumentException {
        buffer.rewind();
        if(buffer.limit() < MINIMUM_PACKET_SIZE) {
            throw new IllegalArgumentException("Cannot create DmtpPacket: buffer underflow");
        }

        DataInputStream in = new DataInputStream(DmtpPacket.newInputStream(buffer));
        unmarshall(in);
    }

    public DmtpPacket(DataInputStream in) throws IllegalArgumentException {
        unmarshall(in);
    }

    /**
     * @return size in bytes of a maximum packet user data
     */
    abstract public int maxUserDataSize();


    public static void printBytes(byte[] b, boolean hex) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("{ ");
        for( int x=0; x<b.length; x++ ){
            if( x != 0 ) {
                buffer.append(", ");
            }
            int i = b[x] & 0xff;
            if(hex) {
                buffer.append("0x").append(Integer.toHexString(i));
            }
            else {
                buffer.append(Integer.toString(i));
            }
        }
        buffer.append(" }");

        log.debug(buffer);
    }
    /**
     * Unmarshalls packet from stream
     */
    @SuppressWarnings("boxing")
    private void unmarshall(DataInputStream in) {
        m_deviceMessage = new DeviceMessage();
        try {
            in.readFully(m_service, 0, m_service.length);
            m_deviceMessage.setService(new String(m_service));
            int length = in.readInt();
            m_flags1 = (byte)in.read();
            m_flags2 = (byte)in.read();
            m_flags3 = (byte)in.read();
            m_flags4 = (byte)in.read();
            long dataLength = (long) length - DMTP_HEAD_SIZE + SERVICE_SIZE;
            if (dataLength < 0 || dataLength > maxUserDataSize()) {
                throw new IllegalArgumentException("Invalid packet length: " + length);
            }
            byte[] data = new byte[(int) dataLength];
            if(0 < data.length) {
                in.readFully(data, 0, data.length);
                m_deviceMessage.setData(data);
            }

            m_currentChunk = in.readShort();
            m_totalChunks = in.readShort();

            log.debug(
                    "Recv: " + m_deviceMessage.getService() +
                    " length: " + length +
                    " dataLen: " + data.length +
                    " iChunk: " + m_currentChunk +
                    " nChunks: " + m_totalChunks);

        } catch (IOException e) {
            log.debug(e);
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    private void initOutPacket(DeviceMessage message) throws IllegalArgumentException {
        if (message.getData() == null) {
            throw new IllegalArgumentException("Null message data");
        }
        if (message.getData().length > maxUserDataSize()) {
            //+1 if extra packet is required for remaining bytes
            int iChunks = message.getData().length / maxUserDataSize();
            iChunks += (message.getData().length % maxUserDataSize() == 0) ? 0 : 1;
            if (Short.MAX_VALUE < iChunks) {
                throw new IllegalArgumentException("Invalid message size");
            }
            m_totalChunks = (short)iChunks;
        }

        m_deviceMessage = message;
    }

    /**
     *
     * @param buffer - The buffer to fill in
     *
     * @return Size of resulting packet
     */
    long sendReturnReceipt(ByteBuffer buffer) {
        buffer.clear();
        setService(buffer);
        buffer.putInt(DMTP_HEAD_SIZE - SERVICE_SIZE);

        //flags3 & flags4 currently unused in DMTP
        buffer.put((byte)((m_flags1 ^ RECEIPT_BIT) | RETURN_RECEIPT_BIT | RETURN_RECEIPT_VALUE_BIT));
        buffer.put(m_flags2);
        buffer.put(m_flags3);
        buffer.put(m_flags4);

        //Current Receipt Chunk remains in resulting receipt
        buffer.putShort(m_currentChunk);

        //Total chunks expected sent back in receipt
        buffer.putShort(m_totalChunks);

        return DMTP_HEAD_SIZE;
    }

    public DeviceMessage getMessage() {
        return m_deviceMessage;
    }

    private void setNeedsReceipt() {
        m_flags1 |= RECEIPT_BIT;
    }

    public boolean getNeedsReceipt() {
        return (0 != (m_flags1 & RECEIPT_BIT));
    }

    public boolean getIsReturnReceipt() {
        return 0 != (m_flags1 & RETURN_RECEIPT_BIT);
    }

    public boolean getReturnReceiptValue() {
        return 0 != (m_flags1 & RETURN_RECEIPT_VALUE_BIT);
    }

    public void firePacketSendOK() {
        if(null == m_deviceMessage.getSender()) {
            return;
        }
        if (0 < m_totalChunks && m_currentChunk < m_totalChunks ) {
            m_deviceMessage.getSender().sendPartOk(m_deviceMessage, m_currentChunk, m_totalChunks);
        } else {
            m_deviceMessage.getSender().sendOk(m_deviceMessage);
        }
    }

    public void firePacketSendError() {
        if (null == m_deviceMessage.getSender()) {
            return;
        }
        m_deviceMessage.getSender().sendError(m_deviceMessage);
    }

    /**
     *
     * Fill up buffer with as much of data as reader allows.
     * If the current chunk is zero and total chunks is zero
     * then the buffer is over wrote with the data from the
     * entire deviceMessage object, fit into a single packet.
     *
     * @param buffer - Buffer for storing data bytes
     * @return Size of resulting packet
     */
    public long nextBufferToSend(ByteBuffer buffer) {
        long lResult = 0;

        buffer.clear();

        if ( 0 == m_currentChunk && 0 == m_totalChunks) {
            setService(buffer);
            //Don't forget to subtract SERVICE_SIZE
            buffer.putInt(m_deviceMessage.getData().length + DMTP_HEAD_SIZE - SERVICE_SIZE);

            buffer.put(m_flags1);
            buffer.put(m_flags2);
            buffer.put(m_flags3);
            buffer.put(m_flags4);
            buffer.put(m_deviceMessage.getData());
            buffer.putShort(m_currentChunk);
            buffer.putShort(m_totalChunks);

            lResult = m_deviceMessage.getData().length + DMTP_HEAD_SIZE;

        } else if ( m_currentChunk < m_totalChunks ) {

            setService(buffer);

            if ( m_currentChunk < (m_totalChunks - 1) ) {
                //Don't forget to subtract SERVICE_SIZE
                int dataSize = maxUserDataSize() + DMTP_HEAD_SIZE - SERVICE_SIZE;
                buffer.putInt(dataSize);

                lResult = maxUserDataSize();
            } else {

                //We have a remainder, last packet
                lResult = m_deviceMessage.getData().length - (maxUserDataSize() * (m_totalChunks-1) );
                //Don't forget to subtract SERVICE_SIZE
                buffer.putInt((DMTP_HEAD_SIZE + (int) lResult) - SERVICE_SIZE);
            }
            
            buffer.put(m_flags1);
            buffer.put(m_flags2);
            buffer.put(m_flags3);
            buffer.put(m_flags4);
            buffer.put(m_deviceMessage.getData(), m_currentChunk*maxUserDataSize(), (int) lResult);
            m_currentChunk++;
            buffer.putShort(m_currentChunk);
            buffer.putShort(m_totalChunks);
            lResult += DMTP_HEAD_SIZE;
        }

        return lResult;
    }

    @SuppressWarnings("boxing")
    private void setService(ByteBuffer buffer) {
        if ( null != m_deviceMessage.getService() &&  m_deviceMessage.getService().length() >= SERVICE_SIZE ) {
            buffer.put(m_deviceMessage.getService().getBytes(), 0, SERVICE_SIZE);
        } else {
            buffer.put(DeviceMessage.DEFAULT_SERVICE.getBytes());
        }
    }

    public short  getCurrentChunk() {
        return m_currentChunk;
    }

    public short  getTotalChunks() {
        return ( 0 < m_totalChunks ) ? m_totalChunks : 1;
    }

    /**
     * Creates a new input stream from the given buffer, respecting the
     * buffer's position and limit.
     *
     * <p> The resulting stream is backed by the buffer, so changing the buffer
     * or its content <i>will</i> cause the stream to behave unpredictably.
     *
     * @param buf  The buffer from which the stream is to be constructed
     * @return The new input stream
     *
     */
    public static InputStream newInputStream(final ByteBuffer buf) {

        return new InputStream() {

            @Override
            public synchronized int read() throws IOException {
                if (!buf.hasRemaining()) {
                    log.error("Input buffer underflow");
                    return -1;
                }
                return buf.get() & 0xFF;
            }

            @Override
            public synchronized int read(byte[] bytes, int off, int len) throws IOException {
                if(len > buf.remaining()) {
                    log.error("Input buffer underflow");
                    throw new IOException("Input buffer underflow");
                }
                len = Math.min(len, buf.remaining());
                buf.get(bytes, off, len);
                return len;
            }

            @Override
            public synchronized int available() {
                return buf.remaining();
            }
        };
    }

}
