/*
 * Represents one client UDP flow relayed through a datagram channel and hands its behaviour to a
 * state object. The session starts in the listen state. Packet handling, closing, resetting and
 * timeout checks all go to whichever state singleton is current, so a state transition changes
 * behaviour without changing this class. clear precomputes the per-state identifier strings that
 * the states return from getId, reusing a per-thread StringBuilder to build them. Selection events
 * on the channel are dispatched to the selector manager's UDP handler.
 */
package com.valrelor.arotcpcollector.session.udp;

import com.valrelor.arotcpcollector.session.SelectorManager;
import com.valrelor.arotcpcollector.session.Session;
import com.valrelor.arotcpcollector.session.UdpDataWorkerFactory;
import com.valrelor.arotcpcollector.session.udp.state.UdpStateClosed;
import com.valrelor.arotcpcollector.session.udp.state.UdpStateEstablished;
import com.valrelor.arotcpcollector.session.udp.state.UdpStateListen;
import com.solderia.att.arocollector.ip.IPHandler;
import com.solderia.att.arocollector.ip.IPHeader;
import com.galvotec.att.arocollector.TransportHeader;
import com.galvotec.att.arocollector.tcp.PacketHeaderException;
import com.galvotec.att.arocollector.udp.UDPHeader;
import com.galvotec.att.arocollector.udp.UDPPacketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;

import nielsen.metersdk.localvpn.util.ThreadCache;

public class UdpSession extends Session<UdpSession, DatagramChannel, UDPHeader> {

    public static String TAG = "BRO:UdpSession";

    /**
     * Log identifiers made of the session name plus the bracketed state name; clear fills them in
     * and the state objects' getId reads them back.
     */
    private String udpListenId;
    private String udpEstablishedId;
    private String udpClosedId;

    public UdpSession(long id,
                      IPHandler ipHandler,
                      InetAddress srcInetAddress,
                      int srcPort,
                      InetAddress dstInetAddress,
                      int dstPort,
                      ThreadCache.ThreadSession threadSession) {
        super(TAG, id, ipHandler, srcInetAddress, srcPort, dstInetAddress, dstPort,
                UdpDataWorkerFactory.getInstance(), threadSession);
    }


    @Override
    public void clear(ThreadCache.ThreadSession threadSession) {
        UdpStateListen udpStateListen = UdpStateListen.getInstance();
        UdpStateClosed udpStateClosed = UdpStateClosed.getInstance();


        // The builder is shared per thread, so it is emptied before each id; for a session named S
        // the results are S[LISTEN], S[ESTABLISHED] and S[CLOSED].
        String baseId = getSessionName();
        StringBuilder sb = threadSession.stringBuilder;
        sb.delete(0, sb.length());
        sb.append(baseId).append('[').append(udpStateListen.getState()).append(']');
        udpListenId = sb.toString();

        sb.delete(0, sb.length());
        UdpStateEstablished udpStateEstablished = UdpStateEstablished.getInstance();
        sb.append(baseId).append('[').append(udpStateEstablished.getState()).append(']');
        udpEstablishedId = sb.toString();

        sb.delete(0, sb.length());
        sb.append(baseId).append('[').append(udpStateClosed.getState()).append(']');
        udpClosedId = sb.toString();
    }

    @Override
    protected boolean isChannelConnected(Channel channel) {
        DatagramChannel datagramChannel = (DatagramChannel) channel;
        // A null channel raises an unchecked exception instead of being reported as disconnected.
        if (datagramChannel == null) {
            throw new RuntimeException();
        }
        return datagramChannel.isConnected();
    }

    @Override
    protected void initStates() {
        // Every session starts in the listen state, which waits for the channel to connect.
        mState = UdpStateListen.getInstance();
    }

    @Override
    public boolean isConnectionClosed() {
        UdpStateClosed udpClosed = UdpStateClosed.getInstance();
        // True only when the current state reports the closed singleton's state string, compared
        // by reference.
        return mState.getState() == udpClosed.getState();
    }

    @Override
    public <HeaderT extends TransportHeader> HeaderT createTransportHeader(byte[] buffer, int offset,
                                                                           IPHeader ipHeader)
            throws PacketHeaderException {
        // The UDP header is parsed at the position given by the IP header length, and the cast to
        // the caller's requested header type is unchecked.
        return (HeaderT) UDPPacketFactory.getInstance().createUDPHeader(buffer, offset, ipHeader.getIPHeaderLength());
    }

    @Override
    protected void handlePacket(byte[] buffer, int offset, IPHeader ipHeader, UDPHeader udpHeader,
                                ThreadCache.ThreadSession threadSession) {
        // Each incoming packet goes to the current state, which may move the session to another
        // state.
        mState.handlePacket(this, buffer, offset, ipHeader, udpHeader, threadSession);
    }

    @Override
    public void processSelectionKey(SelectorManager selectorManager, SelectionKey sk, ThreadCache.ThreadSession threadSession)
            throws IOException {
        // The selector manager's UDP-specific path handles the key and receives this session as
        // context.
        selectorManager.processUDPSelectionKey(sk, this);
    }

    @Override
    public void closeConnection() {
        mState.closeConnection(this);
    }

    @Override
    public void resetConnection() {
        // The session's tag is passed in as the error message that the state logs.
        mState.resetConnection(this, TAG);
    }

    @Override
    protected void checkStateTimeout() {
        mState.checkStateTimeout(this);
    }

    @Override
    public int getProtocol() {
        // IP protocol number of UDP
        return 17;
    }

    @Override
    public String getType() {
        return TAG;
    }

    public String getUdpClosedId() {
        return udpClosedId;
    }

    public String getUdpListenId() {
        return udpListenId;
    }

    public String getUdpEstablishedId() {
        return udpEstablishedId;
    }
}
