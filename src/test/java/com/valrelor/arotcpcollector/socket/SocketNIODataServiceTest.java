package com.valrelor.arotcpcollector.socket;

import static com.valrelor.arotcpcollector.socket.Packets.ACK;
import static com.valrelor.arotcpcollector.socket.Packets.FIN;
import static com.valrelor.arotcpcollector.socket.Packets.PSH;
import static com.valrelor.arotcpcollector.socket.Packets.RST;
import static com.valrelor.arotcpcollector.socket.Packets.SYN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvotec.att.arocollector.Packet;
import com.galvotec.att.arocollector.tcp.TCPPacketFactory;
import com.galvotec.att.arocollector.udp.UDPPacketFactory;
import com.solderia.att.arocollector.ip.GenericPacketFactory;
import com.solderia.att.arocollector.ip.IPHandler;
import com.solderia.att.arocollector.ip.IPHeader;
import com.valrelor.arotcpcollector.session.Session;
import com.valrelor.arotcpcollector.session.SessionTrackerUtil;
import com.valrelor.arotcpcollector.session.tcp.TcpSessionCache;
import com.valrelor.arotcpcollector.session.tcp.state.TcpStateClosed;
import com.valrelor.arotcpcollector.session.tcp.state.TcpStateCloseWait;
import com.valrelor.arotcpcollector.session.tcp.state.TcpStateTimeWait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import nielsen.metersdk.localvpn.util.ThreadCache;

@RunWith(RobolectricTestRunner.class)
public class SocketNIODataServiceTest {
    private static final byte[] NONE = new byte[0];

    private InetAddress client;
    private InetAddress loopback;
    private Engine engine;

    @Before
    public void setUp() throws Exception {
        client = InetAddress.getByName("10.0.0.2");
        loopback = InetAddress.getByName("127.0.0.1");
        engine = new Engine();
    }

    @After
    public void tearDown() throws Exception {
        engine.close();
    }

    private byte[] tcp(int serverPort, long seq, long ack, int flags, byte[] options, byte[] payload) {
        return Packets.tcp(client, 40001, loopback, serverPort, seq, ack, flags, options, payload);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private Session session(byte[] packet) throws Exception {
        IPHandler handler = GenericPacketFactory.getInstance().getHandler((byte) 4);
        IPHeader header = handler.createHeaderIfNeeded((byte) 4, packet, packet.length);
        long key = SessionTrackerUtil.getInstance().getSessionKey(handler, header, packet, packet.length);
        return engine.sessionManager.getSessionByKey(key, "test");
    }

    /**
     * The handshake: returns the engine's initial sequence number.
     */
    private long connect(int serverPort, byte[] options) throws Exception {
        engine.send(tcp(serverPort, 1000, 0, SYN, options, NONE));
        Packets.Parsed synAck = engine.next();
        assertTrue(synAck.checksumsValid);
        assertEquals(SYN | ACK, synAck.flags);
        assertEquals(loopback, synAck.src);
        assertEquals(serverPort, synAck.srcPort);
        assertEquals(client, synAck.dst);
        assertEquals(40001, synAck.dstPort);
        assertEquals(1001, synAck.ack);
        engine.send(tcp(serverPort, 1001, synAck.seq + 1, ACK, NONE, NONE));
        return synAck.seq;
    }

    @Test
    public void tcpConnectionIsRelayedToTheServerAndClosed() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 5, loopback)) {
            server.setSoTimeout(5000);
            int port = server.getLocalPort();
            byte[] syn = tcp(port, 1000, 0, SYN, Packets.mss(1000), NONE);
            long isn = connect(port, Packets.mss(1000));
            try (Socket accepted = server.accept()) {
                engine.send(tcp(port, 1001, isn + 1, PSH | ACK, NONE, bytes("hello")));
                Packets.Parsed ack = engine.next();
                assertTrue(ack.checksumsValid);
                assertEquals(ACK, ack.flags);
                assertEquals(isn + 1, ack.seq);
                assertEquals(1006, ack.ack);

                InputStream in = accepted.getInputStream();
                byte[] hello = new byte[5];
                for (int n = 0; n < 5; ) {
                    n += in.read(hello, n, 5 - n);
                }
                assertEquals("hello", new String(hello, StandardCharsets.US_ASCII));

                // 1000 bytes come back in segments of at most the client's MSS less 60 bytes.
                byte[] reply = new byte[1000];
                for (int i = 0; i < reply.length; i++) {
                    reply[i] = (byte) i;
                }
                accepted.getOutputStream().write(reply);
                accepted.getOutputStream().flush();
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                while (received.size() < reply.length) {
                    Packets.Parsed data = engine.next();
                    assertTrue(data.checksumsValid);
                    assertTrue(data.has(ACK));
                    assertEquals(isn + 1 + received.size(), data.seq);
                    assertEquals(1006, data.ack);
                    assertTrue(data.payload.length <= 940);
                    received.write(data.payload);
                }
                assertArrayEquals(reply, received.toByteArray());
            }

            // The server closed: the engine sends its FIN, and acknowledges the client's.
            Packets.Parsed fin = engine.next();
            assertTrue(fin.checksumsValid);
            assertEquals(FIN | ACK, fin.flags);
            assertEquals(isn + 1001, fin.seq);
            engine.send(tcp(port, 1006, isn + 1002, FIN | ACK, NONE, NONE));
            Packets.Parsed lastAck = engine.next();
            assertEquals(ACK, lastAck.flags);
            assertEquals(1007, lastAck.ack);
            assertEquals(isn + 1002, lastAck.seq);

            // TIME_WAIT lasts its 15 s rather than ending at the next sweep.
            Thread.sleep(200);
            assertEquals(TcpStateTimeWait.getInstance(), session(syn).getState());
        }
    }

    @Test
    public void clientCloseWaitsForTheServerAndReturnsTheSessionToItsCache() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 5, loopback)) {
            server.setSoTimeout(5000);
            int port = server.getLocalPort();
            byte[] syn = tcp(port, 1000, 0, SYN, NONE, NONE);
            long isn = connect(port, NONE);
            try (Socket accepted = server.accept()) {
                engine.send(tcp(port, 1001, isn + 1, FIN | ACK, NONE, NONE));
                assertEquals(1002, engine.next().ack);

                // CLOSE_WAIT: the server may still answer before it closes.
                assertNull(engine.next(300));
                assertEquals(TcpStateCloseWait.getInstance(), session(syn).getState());
                accepted.getOutputStream().write(bytes("bye"));
            }
            Packets.Parsed data = engine.next();
            assertEquals("bye", new String(data.payload, StandardCharsets.US_ASCII));
            Packets.Parsed fin = engine.next();
            assertEquals(FIN | ACK, fin.flags);
            assertEquals(isn + 4, fin.seq);
            engine.send(tcp(port, 1002, isn + 5, ACK, NONE, NONE));

            Session session = session(syn);
            long deadline = System.currentTimeMillis() + 5000;
            while (session.getState() != TcpStateClosed.getInstance() && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            assertEquals(TcpStateClosed.getInstance(), session.getState());

            // Once idle long enough, the closed session leaves the manager for the TCP session cache.
            int pooled = TcpSessionCache.getInstance().size();
            session.setLastAccessed(0);
            session.creationTime = 0;
            while (session(syn) != null && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            assertNull(session(syn));
            assertEquals(pooled + 1, TcpSessionCache.getInstance().size());
        }
    }

    @Test
    public void refusedConnectionIsReset() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0, 5, loopback)) {
            port = closed.getLocalPort();
        }
        engine.send(tcp(port, 1000, 0, SYN, NONE, NONE));
        assertEquals(SYN | ACK, engine.next().flags);
        Packets.Parsed reset = engine.next();
        assertTrue(reset.checksumsValid);
        assertTrue(reset.has(RST));
        assertEquals(1001, reset.ack);
    }

    @Test
    public void udpDatagramIsEchoedBack() throws Exception {
        try (DatagramSocket echo = new DatagramSocket(0, loopback)) {
            Thread echoThread = echo(echo, 1);
            engine.send(Packets.udp(client, 5353, loopback, echo.getLocalPort(), bytes("ping")));
            Packets.Parsed reply = engine.next();
            assertTrue(reply.checksumsValid);
            assertEquals(Packets.UDP, reply.protocol);
            assertEquals(loopback, reply.src);
            assertEquals(echo.getLocalPort(), reply.srcPort);
            assertEquals(client, reply.dst);
            assertEquals(5353, reply.dstPort);
            assertEquals("ping", new String(reply.payload, StandardCharsets.US_ASCII));
            echoThread.join(5000);
        }
    }

    private static Thread echo(DatagramSocket socket, int datagrams) {
        Thread thread = new Thread(() -> {
            try {
                socket.setSoTimeout(5000);
                for (int i = 0; i < datagrams; i++) {
                    DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
                    socket.receive(packet);
                    socket.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
                }
            } catch (Exception ignored) {
                // the test then sees no reply
            }
        });
        thread.start();
        return thread;
    }

    @Test
    public void malformedPacketsAreDroppedAndSessionsGoOn() throws Exception {
        try (DatagramSocket echo = new DatagramSocket(0, loopback)) {
            int port = echo.getLocalPort();
            Thread echoThread = echo(echo, 2);
            engine.send(Arrays.copyOf(Packets.udp(client, 5353, loopback, port, bytes("ping")), 24));
            engine.send(new byte[] {0x45, 0, 0, 10, 0, 0, 0, 0, 64, 17});
            engine.send(new byte[30]);
            byte[] badTcpOffset = tcp(port, 1000, 0, SYN, NONE, NONE);
            badTcpOffset[20 + 12] = (byte) 0xF0;
            engine.send(badTcpOffset);
            assertNull(engine.next(300));

            engine.send(Packets.udp(client, 5353, loopback, port, bytes("ping")));
            assertEquals("ping", new String(engine.next().payload, StandardCharsets.US_ASCII));
            // A UDP header cut short, on the session that now exists.
            engine.send(Packets.ip(client, loopback, Packets.UDP, Arrays.copyOf(
                    Arrays.copyOfRange(Packets.udp(client, 5353, loopback, port, NONE), 20, 28), 4)));
            engine.send(Packets.udp(client, 5353, loopback, port, bytes("again")));
            assertEquals("again", new String(engine.next().payload, StandardCharsets.US_ASCII));
            assertTrue(engine.running());
            echoThread.join(5000);
        }
    }

    @Test
    public void ipv6SynIsAnsweredWithAValidSynAck() throws Exception {
        InetAddress client6 = InetAddress.getByName("fd00::2");
        InetAddress server6 = InetAddress.getByName("2001:db8::1");
        byte[] options = {2, 4, 5, (byte) 0xA0, 1, 3, 3, 7, 1, 1, 8, 10, 0, 0, 0, 42, 0, 0, 0, 0};
        byte[] syn = Packets.tcp(client6, 40001, server6, 443, 5000, 0, SYN, options, NONE);
        IPHeader ipHeader = GenericPacketFactory.getInstance()
                .createIpHeader(syn, syn.length, ThreadCache.getInstance().getThreadSession());
        TCPPacketFactory factory = TCPPacketFactory.getInstance();
        Packet synAck = factory.createSynAckPacketData(ipHeader,
                factory.createTCPHeader(syn, syn.length, ipHeader.getIPHeaderLength()));

        Packets.Parsed parsed = new Packets.Parsed(Arrays.copyOf(synAck.getBuffer(), synAck.length));
        assertTrue(parsed.checksumsValid);
        assertEquals(server6, parsed.src);
        assertEquals(client6, parsed.dst);
        assertEquals(SYN | ACK, parsed.flags);
        assertEquals(5001, parsed.ack);
        assertEquals(1440, synAck.getTCPHeader().getMaxSegmentSize());
        assertEquals(7, synAck.getTCPHeader().getWindowScale());
        // The timestamp option echoes the client's value (TSecr 42).
        byte[] timestamp = Arrays.copyOfRange(parsed.options, parsed.options.length - 10, parsed.options.length);
        assertEquals(8, timestamp[0]);
        assertEquals(42, ByteBuffer.wrap(timestamp).getInt(6));
    }

    @Test
    public void ipv6UdpReplyComesFromTheServersAddress() throws Exception {
        InetAddress client6 = InetAddress.getByName("fd00::2");
        InetAddress server6 = InetAddress.getByName("2001:db8::1");
        byte[] request = Packets.udp(client6, 5353, server6, 53, "ping".getBytes(StandardCharsets.US_ASCII));
        IPHeader ipHeader = GenericPacketFactory.getInstance()
                .createIpHeader(request, request.length, ThreadCache.getInstance().getThreadSession());
        UDPPacketFactory factory = UDPPacketFactory.getInstance();
        byte[] answer = "pong".getBytes(StandardCharsets.US_ASCII);
        Packet reply = factory.createResponsePacket(ipHeader,
                factory.createUDPHeader(request, request.length, ipHeader.getIPHeaderLength()), answer, answer.length);

        Packets.Parsed parsed = new Packets.Parsed(Arrays.copyOf(reply.getBuffer(), reply.length));
        assertEquals(server6, parsed.src);
        assertEquals(client6, parsed.dst);
    }
}
