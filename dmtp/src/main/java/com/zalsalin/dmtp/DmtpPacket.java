/*
 * Encodes a DeviceMessage into DMTP packets and decodes received bytes back into one. On the wire
 * a packet is a 4-byte service code, an int length that counts everything after the service field,
 * four flag bytes, the data, then a short chunk number and a short chunk total. Outgoing messages
 * larger than maxUserDataSize are split, and each nextBufferToSend call writes one chunk and
 * advances the chunk counter. The first flag byte carries the bits used to ask for, build and read
 * return receipts.
 */
package com.zalsalin.dmtp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

abstract class DmtpPacket {
    private static Log log = LogFactory.getLog(DmtpPacket.class);
	protected static final short SERVICE_SIZE = 4;
	/**
	 * Service, length, flags and the two chunk shorts add up to 16 bytes, so a packet without
	 * data, such as a receipt, is exactly this long.
	 */
	protected static final short DMTP_HEAD_SIZE = 16;
	protected static final short MINIMUM_PACKET_SIZE = DMTP_HEAD_SIZE;
	protected static final String properties_file = "dmtp.properties";

	
	/**
	 * Set on data packets that ask for a return receipt. Receipts carry the two bits below
	 * instead, and a clear value bit is what the receipt handler treats as a rejected chunk.
	 */
	private static final byte RECEIPT_BIT = (byte)(1 << 7);//first bit
	private static final byte RETURN_RECEIPT_BIT = (byte)(1 << 6);//second bit
	private static final byte RETURN_RECEIPT_VALUE_BIT = (byte)(1 << 5);//third bit
	
	private byte[] m_service = new byte[SERVICE_SIZE];
	private byte m_flags1 = 0;
	private byte m_flags2 = 0;	
	private byte m_flags3 = 0;
	private byte m_flags4 = 0;
	/**
	 * Stays 0 for a message that fits in one packet; getTotalChunks reports that case as 1.
	 */
	private short m_totalChunks = 0;
	private short m_currentChunk = 0;

	private DeviceMessage m_deviceMessage = null;

	/**
	 * Creates a packet for outgoing data
	 */
	public DmtpPacket(DeviceMessage message) throws IllegalArgumentException{
		initOutPacket(message);
		if(message.isReceiptRequired())
			setNeedsReceipt();
	}	
	
	/**
	 * Creates a packet from incoming data
	 */		
	public DmtpPacket(ByteBuffer buffer) throws IllegalArgumentException {		
		// Parsing starts at position 0 whatever position the caller left, and the limit marks
		// where the received bytes end; anything shorter than the 16-byte header cannot be a
		// packet.
		buffer.rewind();

		if (buffer.limit() < MINIMUM_PACKET_SIZE) {
			throw new IllegalArgumentException("Cannot create DmtpPacket: buffer underflow");
		}
        
        // The stream view throws on a short bulk read, so truncated input comes out of unmarshall
        // as IllegalArgumentException.
        DataInputStream in = new DataInputStream(newInputStream(buffer));
		unmarshall(in);
	}

	/**
	 * Creates a packet from incoming data
	 */		
	public DmtpPacket(DataInputStream in) throws IllegalArgumentException {
		unmarshall(in);
	}
	
	
	/**
	 * @return The maximum amount of message data an actual DMTP packet can hold, (limit of packet size)
	 */
    public abstract int maxUserDataSize();

/**
 * @param hex If true bytes are printed in hex; otherwise as integers
 * *
 */
public static void printBytes(byte[]b, boolean hex) {
	
	StringBuffer buffer = new StringBuffer();
	buffer.append("{ ");
	for (int x = 0; x < b.length; ++x) {
		if (x != 0)
			buffer.append(", ");
		int i = (b[x] & 0xFF);
		if (hex)
			buffer.append("0x").append(Integer.toHexString(i));
		else		
			buffer.append(Integer.toString(i));
	}
	buffer.append(" }");
	log.debug(buffer);	
			
}

	private void unmarshall(DataInputStream in){
		
		//unmarshall header
		m_deviceMessage = new DeviceMessage();
		
		try{
			in.readFully(m_service, 0, m_service.length);
			m_deviceMessage.setService(new String(m_service));
			
			// The length excludes the 4 service bytes but counts flags, data and trailer, so the
			// data length is this value minus 12: 112 gives 100 data bytes, and 12 means none.
			int length = in.readInt();
			
			m_flags1 = (byte)in.read();

			m_flags2 = (byte)in.read();

			m_flags3 = (byte)in.read();
			
			m_flags4 = (byte)in.read();

			int dataLength = length - 12;
			if (dataLength < 0) {
				throw new IllegalArgumentException("Invalid packet length: " + length);
			}
			byte[] data = readData(in, dataLength);
			if(0<data.length){
				m_deviceMessage.setData(data);
			}
				
			m_currentChunk = in.readShort();
			m_totalChunks = in.readShort();
			
			log.debug("Recv: " + m_deviceMessage.getService() + 
					" length: " + length +
					" dataLen: " + data.length + 
					" iChunk: " + m_currentChunk + 
					" nChunks: " + m_totalChunks
               );
		}catch(IOException e){
			log.debug(e);
			throw new IllegalArgumentException(e.getMessage());
		}

	}
	
	private static byte[] readData(DataInputStream in, int size) throws IOException {
		// Reads at most 8192 bytes at a time into a growing output, so memory follows the bytes
		// actually present rather than the declared size; a size of 0 returns an empty array
		// without reading.
		int chunkSize = Math.min(size, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = size;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, n);
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	protected void setCurrentChunk(short newCount, short rcvTotalChunks) throws IllegalArgumentException {
		// Accepts only 1 to m_totalChunks, and only when the receipt's total is not larger than
		// ours. The receipt handler passes a receipt's chunk number minus one, and
		// nextBufferToSend increments before writing the number, so a receipt for chunk 3 sets 2
		// and the next call sends the data of chunk 3, labelled 3.
		if(newCount > m_totalChunks || newCount <= 0 || rcvTotalChunks > m_totalChunks)
			throw new IllegalArgumentException("Requested Packet Sequence number not within total chunk range");
			
		m_currentChunk = newCount;
	}

	private void initOutPacket(DeviceMessage message) throws IllegalArgumentException{		
		//Verify message integrity
		if(message.getData() == null)
			throw new IllegalArgumentException("Null message data");


		if (message.getData().length > this.maxUserDataSize()) {
			//How many packets is this ?- bump this if there's a remainder
			int iChunks = message.getData().length / this.maxUserDataSize() + ((message.getData().length % this.maxUserDataSize() != 0)?1:0);

			if (Short.MAX_VALUE < iChunks){
				throw new IllegalArgumentException("Invalid message size");//the chunk count has to fit in a short
            } else {
				m_totalChunks = (short)iChunks;	
            }						
		}

		m_deviceMessage = message;
		
	}

	/**
	 * Builds a dataless receipt that echoes this packet's service, other flags and chunk numbers,
	 * and returns its 16-byte size. It is called for packets that asked for a receipt, so the XOR
	 * clears that request: flags 0x80 become 0x60.
	 */
	long sendReturnReceipt(ByteBuffer buffer){	
		buffer.clear();
		setService(buffer);
		buffer.putInt(MINIMUM_PACKET_SIZE-SERVICE_SIZE);//service needs to be out of the way	
		buffer.put((byte)((m_flags1 ^ RECEIPT_BIT) | RETURN_RECEIPT_BIT | RETURN_RECEIPT_VALUE_BIT));
		buffer.put(m_flags2);
		buffer.put(m_flags3);
		buffer.put(m_flags4);
		buffer.putShort(m_currentChunk);
		buffer.putShort(m_totalChunks);
		
		return MINIMUM_PACKET_SIZE;
	}


	public DeviceMessage getMessage(){
		return m_deviceMessage;
	}

	///////////////// flag methods - get and set same field ////////////////////
	private void setNeedsReceipt(){
		m_flags1 = (byte)(m_flags1|RECEIPT_BIT);            
	}

	public boolean getNeedsReceipt(){
		return (m_flags1 & RECEIPT_BIT) != 0;
	}

	public boolean getIsReturnReceipt(){
		return (m_flags1 & RETURN_RECEIPT_BIT) != 0;
	}	

	public boolean getReturnReceiptValue(){
		return (m_flags1 & RETURN_RECEIPT_VALUE_BIT) != 0;
	}	

	public void firePacketSendOK(){
		if(null ==  m_deviceMessage.getSender())
			return;

		// Reports partial progress while chunks remain, and full success after the last chunk or
		// for a single-packet message, where m_totalChunks is 0.
		if(m_totalChunks > 0 && m_currentChunk < m_totalChunks)
			m_deviceMessage.getSender().sendPartOk(m_deviceMessage, m_currentChunk, m_totalChunks);
		else
			m_deviceMessage.getSender().sendOk(m_deviceMessage);
	}

	public void firePacketSendError(){
		if(null ==  m_deviceMessage.getSender())
			return;

		m_deviceMessage.getSender().sendError(m_deviceMessage);
	}
	
	public long nextBufferToSend(ByteBuffer buffer){
		long lResult = 0;
		buffer.clear();

		//first buffer
		if(0 == m_currentChunk && 0 == m_totalChunks){ 
			//send single packet
			setService(buffer);
			buffer.putInt(m_deviceMessage.getData().length + MINIMUM_PACKET_SIZE - SERVICE_SIZE);
			buffer.put(m_flags1);
			buffer.put(m_flags2);
			buffer.put(m_flags3);
			buffer.put(m_flags4);	
			buffer.put(m_deviceMessage.getData());	
			buffer.putShort(m_currentChunk);
			buffer.putShort(m_totalChunks);

			lResult = m_deviceMessage.getData().length + MINIMUM_PACKET_SIZE;
		}

		//subsequent buffers
		else if(m_currentChunk < m_totalChunks)
		{
			setService(buffer);
			
			//chunk the message
			if (m_currentChunk < m_totalChunks - 1) {
				int dataSize = this.maxUserDataSize() + DMTP_HEAD_SIZE - SERVICE_SIZE;
				buffer.putInt(dataSize);
				lResult = this.maxUserDataSize();
            } else {
				// The last chunk carries the remainder: 2500 bytes at 1000 per chunk leave 2500 -
				// 2000 = 500.
				lResult = m_deviceMessage.getData().length - (this.maxUserDataSize() * (m_totalChunks-1));
				buffer.putInt(DMTP_HEAD_SIZE - SERVICE_SIZE + (int)lResult );
            }
			
			buffer.put(m_flags1);
			buffer.put(m_flags2);
			buffer.put(m_flags3);
			buffer.put(m_flags4);	
			// The offset uses the counter before the increment, so chunk index 0 starts at byte 0
			// while its trailer, written after the increment, says 1.
			buffer.put(m_deviceMessage.getData(), m_currentChunk * this.maxUserDataSize(), (int)lResult);	
			m_currentChunk++;
			buffer.putShort(m_currentChunk);	
			buffer.putShort(m_totalChunks);
			
			lResult += DMTP_HEAD_SIZE;
		}
						
		return lResult;
	}

	private void setService(ByteBuffer buffer)
	{
		// Only the first 4 bytes of the service string are written; a missing or shorter service
		// falls back to DEFAULT_SERVICE, written whole.
		if (null != m_deviceMessage.getService() && m_deviceMessage.getService().length() >= SERVICE_SIZE)
			buffer.put(m_deviceMessage.getService().getBytes(), 0, SERVICE_SIZE);		        				
		else 
			buffer.put(DeviceMessage.DEFAULT_SERVICE.getBytes());
	}
		
	/**
	 * @return The index of chunk that this packet represents.
	 */
	 public short getCurrentChunk() {
		return m_currentChunk;
    }
	
	/**
	 * @return The number of chunks a message with this packet is divided into.
	 */	
	public short getTotalChunks() { 
		return m_totalChunks>0?m_totalChunks:1;	
	}
    
    /**
     * Wraps the buffer without copying, so reads move the buffer's own position. A bulk read
     * asking for more than remains throws instead of returning fewer bytes, which makes readFully
     * fail at once on a truncated packet.
     */
    public static InputStream newInputStream(final ByteBuffer buf) {
            return new InputStream() {
                @Override
                public synchronized int read() throws IOException {
                    if (!buf.hasRemaining()) {
                        log.error("Input buffer underflow");
                        return -1;
                    }
                    return buf.get() & 0xff;
                }

                @Override
                public synchronized int read(byte[] bytes, int off, int len) throws IOException {
                    if(len > buf.remaining()){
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
