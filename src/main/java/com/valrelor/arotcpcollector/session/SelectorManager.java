package com.valrelor.arotcpcollector.session;

import android.util.Log;

import com.galvotec.att.arocollector.tcp.PacketHeaderException;
import com.galvotec.att.arocollector.tcp.TCPHeader;
import com.galvotec.att.arocollector.tcp.TCPPacketFactory;
import com.solderia.att.arocollector.ip.IPHandler;
import com.solderia.att.arocollector.ip.IPHeader;
import com.solderia.att.arocollector.util.ProtocolUtil;
import com.valrelor.arotcpcollector.session.tcp.TcpSession;
import com.valrelor.arotcpcollector.session.tcp.TcpSessionCache;
import com.valrelor.arotcpcollector.session.udp.UdpSession;
import com.valrelor.arotcpcollector.session.udp.UdpSessionCache;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.ThreadPoolExecutor;

import nielsen.metersdk.localvpn.VpnServiceUtil;
import nielsen.metersdk.localvpn.util.ThreadCache;

/**
 * Owns the selector and the channels to the servers that the VPN client talks to. It opens a channel
 * for each new session and, on the NIO thread, hands each ready channel to its session's reader or
 * writer on the worker pool.
 */
public class SelectorManager {
    private static final String TAG = "BRO:SelectorManager";

    private final Selector selector;
    private final ThreadPoolExecutor executor;
    private final ProtocolUtil protocolUtil = ProtocolUtil.getInstance();
    private final TCPPacketFactory tcpPacketFactory = TCPPacketFactory.getInstance();
    private final VpnServiceUtil vpnServiceUtil = VpnServiceUtil.getInstance();

    public SelectorManager(ThreadPoolExecutor executor) throws IOException {
        this.executor = executor;
        this.selector = Selector.open();
    }

    /**
     * A session for the client's packet, with a channel to the packet's destination: for TCP only on a
     * connection request (a SYN without ACK). Null when the packet opens no session or the channel
     * cannot be opened.
     */
    public Session createSession(IPHandler handler, IPHeader ipHeader, SessionManager sessionManager,
                                 byte[] data, int length, ThreadCache.ThreadSession threadSession) {
        final byte version = handler.getIpVersion();
        final byte protocol = handler.getProtocol(version, data, ipHeader);
        final InetAddress destIp = ipHeader.getDestinationIP();
        final int destPort = handler.getDestinationPort(version, data, length, ipHeader);
        final InetAddress sourceIp = ipHeader.getSourceIP();
        final int sourcePort = handler.getSourcePort(version, data, length, ipHeader);
        final long sessionKey = handler.getSessionKey(protocol, destIp, destPort, sourceIp, sourcePort);

        final SessionListCache cache;
        if (protocol == protocolUtil.TCP_PROTOCOL) {
            if (!isConnectionRequest(data, length, ipHeader)) {
                return null;
            }
            cache = TcpSessionCache.getInstance();
        } else if (protocol == protocolUtil.UDP_PROTOCOL) {
            cache = UdpSessionCache.getInstance();
        } else {
            return null;
        }

        final Session session = cache.get(sessionKey, handler, destIp, destPort, sourceIp, sourcePort, threadSession);
        try {
            if (session instanceof TcpSession) {
                openTcpChannel((TcpSession) session, new InetSocketAddress(destIp, destPort));
            } else {
                openUdpChannel((UdpSession) session, new InetSocketAddress(destIp, destPort));
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException " + session.getSessionName(), e);
            cache.release(session);
            return null;
        }
        sessionManager.enableSessionFilteringIfNeeded(session);
        return session;
    }

    private boolean isConnectionRequest(byte[] data, int length, IPHeader ipHeader) {
        try {
            TCPHeader tcpHeader = tcpPacketFactory.createTCPHeader(data, length, ipHeader.getIPHeaderLength());
            return tcpHeader.isSYN() && !tcpHeader.isACK();
        } catch (PacketHeaderException e) {
            Log.e(TAG, "PacketHeaderException", e);
            return false;
        }
    }

    /**
     * The connect finishes on the NIO thread (processTCPSelectionKey), unless it does at once. A
     * channel that fails here is closed.
     */
    private void openTcpChannel(TcpSession session, InetSocketAddress destination) throws IOException {
        SocketChannel channel = SocketChannel.open();
        try {
            if (!vpnServiceUtil.protect(channel.socket())) {
                throw new IOException("protect failed");
            }
            channel.configureBlocking(false);
            boolean connected = channel.connect(destination);
            session.setSelectionkey(channel.register(selector,
                    connected ? SelectionKey.OP_READ | SelectionKey.OP_WRITE : SelectionKey.OP_CONNECT));
            session.setConnected(connected);
        } catch (IOException e) {
            channel.close();
            throw e;
        }
        session.setChannel(channel);
    }

    private void openUdpChannel(UdpSession session, InetSocketAddress destination) throws IOException {
        DatagramChannel channel = DatagramChannel.open();
        try {
            if (!vpnServiceUtil.protect(channel.socket())) {
                throw new IOException("protect failed");
            }
            channel.configureBlocking(false);
            channel.connect(destination);
            session.setSelectionkey(channel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE));
        } catch (IOException e) {
            channel.close();
            throw e;
        }
        session.setConnected(true);
        session.setChannel(channel);
    }

    /**
     * Called for each client packet before its session handles it: the session is in use, and its
     * channel is watched for writing so that the data the packet brings goes out.
     */
    public void prepareSessionForWrite(Session session, byte[] data, int length, ThreadCache.ThreadSession threadSession) {
        if (session == null) {
            return;
        }
        session.setLastAccessed(System.currentTimeMillis());
        SelectionKey key = session.getSelectionkey();
        if (session.isConnected() && key != null && key.isValid()) {
            key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
        }
    }

    public void wakeup() {
        selector.wakeup();
    }

    /**
     * Does not wait: the NIO loop polls the client's packets between selections.
     */
    public void select() throws IOException {
        selector.selectNow();
    }

    /**
     * Hands each channel that the last select() found ready to its session; a channel that no session
     * owns any more is closed.
     */
    public void runTask(SessionManager sessionManager, ThreadCache.ThreadSession threadSession) throws IOException {
        Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
        while (keys.hasNext()) {
            SelectionKey key = keys.next();
            keys.remove();
            if (!key.isValid()) {
                continue;
            }
            Session session = sessionManager.getSessionByChannel(key.channel());
            if (session == null) {
                Session.closeWithoutSession(key);
            } else {
                session.processSelectionKey(this, key, threadSession);
            }
        }
    }

    /**
     * A finished connect lets the session read and write; a failed one resets the client's connection.
     */
    public void processTCPSelectionKey(SelectionKey key, TcpSession session, ThreadCache.ThreadSession threadSession)
            throws IOException {
        if (key.isConnectable()) {
            SocketChannel channel = (SocketChannel) key.channel();
            try {
                if (!channel.finishConnect()) {
                    return;
                }
            } catch (IOException e) {
                Log.e(TAG, "IOException " + session.getSessionName(), e);
                session.resetConnection();
                return;
            }
            session.setConnected(true);
            key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
            return;
        }
        processDataKey(key, session);
    }

    public void processUDPSelectionKey(SelectionKey key, UdpSession session) throws IOException {
        processDataKey(key, session);
    }

    /**
     * Readable: the reader takes what the server sent. Writable: the writer sends the client's data
     * once it is ready; with none left, the channel is no longer watched for writing.
     */
    private void processDataKey(SelectionKey key, Session session) {
        if (key.isValid() && key.isReadable()) {
            session.executeDataRead(executor);
        }
        if (key.isValid() && key.isWritable()) {
            session.executeDataWrite(executor);
            if (!session.hasDataToSend() && key.isValid()) {
                key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
            }
        }
    }

    public void shutdown() throws IOException {
        selector.close();
    }
}
