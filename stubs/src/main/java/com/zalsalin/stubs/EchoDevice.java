package com.zalsalin.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a DMTP device, "the echo device". It listens on the loopback address, port 61411,
 * for UDP datagrams and TCP connections at once, until stopped. A return receipt is dropped; a
 * packet asking for a receipt is answered at once with a positive one; the packets of a message
 * are kept until its last one and then all sent back, unchanged and in order, to their sender.
 *
 * Packet layout: 4 service bytes, a 4-byte big-endian length counting everything after the
 * service, 4 flag bytes, the data, a 2-byte current chunk and a 2-byte total of chunks.
 */
public class EchoDevice
{
    public static final int PORT = 61411;

    private static final int HEAD_SIZE = 16;
    private static final int RECEIPT_BIT = 0x80;
    private static final int RETURN_RECEIPT_BIT = 0x40;
    private static final int RETURN_RECEIPT_VALUE_BIT = 0x20;

    private DatagramSocket m_udpSocket;
    private ServerSocket m_tcpServer;

    public static void main(String[] args) throws IOException
    {
        new EchoDevice().start();
        System.out.println("Echo device listening on " + InetAddress.getLoopbackAddress().getHostAddress()
                           + ":" + PORT + " (UDP and TCP)");
    }

    public void start() throws IOException
    {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        m_udpSocket = new DatagramSocket(PORT, loopback);
        m_tcpServer = new ServerSocket(PORT, 50, loopback);
        new Thread("Echo UDP") {
            public void run() {
                serveUdp();
            }
        }.start();
        new Thread("Echo TCP") {
            public void run() {
                acceptTcp();
            }
        }.start();
    }

    public void stop() throws IOException
    {
        m_udpSocket.close();
        m_tcpServer.close();
    }

    /**
     * What goes back for one packet: its receipt when it asks for one, then the kept packets of
     * the message when this is its last one.
     */
    private static List<byte[]> answer(byte[] packet, List<byte[]> kept)
    {
        List<byte[]> answers = new ArrayList<byte[]>();
        if (packet.length < HEAD_SIZE || (packet[8] & RETURN_RECEIPT_BIT) != 0) {
            return answers;
        }
        if ((packet[8] & RECEIPT_BIT) != 0) {
            ByteBuffer receipt = ByteBuffer.allocate(HEAD_SIZE);
            receipt.put(packet, 0, 4);
            receipt.putInt(HEAD_SIZE - 4);
            receipt.put((byte)((packet[8] & ~RECEIPT_BIT) | RETURN_RECEIPT_BIT | RETURN_RECEIPT_VALUE_BIT));
            receipt.put(packet, 9, 3);
            receipt.put(packet, packet.length - 4, 4);
            answers.add(receipt.array());
        }
        kept.add(packet);
        ByteBuffer chunks = ByteBuffer.wrap(packet, packet.length - 4, 4);
        if (chunks.getShort() == chunks.getShort()) {
            answers.addAll(kept);
            kept.clear();
        }
        return answers;
    }

    private void serveUdp()
    {
        Map<SocketAddress, List<byte[]>> kept = new HashMap<SocketAddress, List<byte[]>>();
        byte[] buffer = new byte[65535];
        try {
            while (true) {
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                m_udpSocket.receive(in);
                byte[] packet = new byte[in.getLength()];
                System.arraycopy(buffer, 0, packet, 0, packet.length);
                if (!kept.containsKey(in.getSocketAddress())) {
                    kept.put(in.getSocketAddress(), new ArrayList<byte[]>());
                }
                for (byte[] out : answer(packet, kept.get(in.getSocketAddress()))) {
                    m_udpSocket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                }
            }
        } catch (IOException e) {
            // stopped
        }
    }

    private void acceptTcp()
    {
        try {
            while (true) {
                final Socket connection = m_tcpServer.accept();
                new Thread("Echo TCP connection") {
                    public void run() {
                        serveTcp(connection);
                    }
                }.start();
            }
        } catch (IOException e) {
            // stopped
        }
    }

    private static void serveTcp(Socket connection)
    {
        List<byte[]> kept = new ArrayList<byte[]>();
        try {
            DataInputStream in = new DataInputStream(connection.getInputStream());
            OutputStream out = connection.getOutputStream();
            while (true) {
                byte[] head = new byte[8];
                in.readFully(head);
                byte[] packet = new byte[4 + ByteBuffer.wrap(head).getInt(4)];
                System.arraycopy(head, 0, packet, 0, head.length);
                in.readFully(packet, head.length, packet.length - head.length);
                for (byte[] answer : answer(packet, kept)) {
                    out.write(answer);
                }
                out.flush();
            }
        } catch (IOException e) {
            // the caller closed the connection
        } finally {
            try {
                connection.close();
            } catch (IOException e) {
            }
        }
    }
}
