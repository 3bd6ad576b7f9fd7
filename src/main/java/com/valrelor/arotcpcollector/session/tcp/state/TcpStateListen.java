/*
 * Handles LISTEN, the start of a session. When the client's SYN arrives, a SYN-ACK is built from
 * it, and the session's sequence numbers, window and segment size are taken from that reply. The
 * reply is then queued for the client and the session moves to SYN_RCVD. Packets without SYN are
 * ignored, and a session that stays here beyond 30 seconds is reset.
 */
package com.valrelor.arotcpcollector.session.tcp.state;

import android.util.Log;

import com.valrelor.arotcpcollector.DebugHelper;
import com.valrelor.arotcpcollector.session.tcp.TcpSession;
import com.solderia.att.arocollector.ip.IPHeader;
import com.galvotec.att.arocollector.Packet;
import com.galvotec.att.arocollector.tcp.TCPHeader;

import java.util.concurrent.TimeUnit;

public class TcpStateListen extends TcpState {
    private final String TAG;

    private static final TcpStateListen instance = new TcpStateListen(TcpStateClosed.getInstance());
    private final long STATE_TIMEOUT = TimeUnit.SECONDS.toMillis(30);

    public static TcpStateListen getInstance() {
        return instance;
    }

    public TcpStateListen(TcpStateClosed closedState) {
        super("LISTEN", closedState);
        TAG = "BRO:TcpStateListen";
    }

    @Override
    public int getIndex() {
        return 0;
    }

    @Override
    public void onHandlePacket(TcpSession session, IPHeader ipHeader, TCPHeader tcpHeader) {
        if (tcpHeader.isSYN()) {
            if (DebugHelper.DEBUG) { Log.d(TAG, getId(session) + tcpStateStrings.GOT_SYN); }
            replySynAck(session, ipHeader, tcpHeader);
            moveToState(session, TcpStateSynRcvd.getInstance());
        }
    }

    private void replySynAck(TcpSession session, IPHeader synIpHeader, TCPHeader synTcpHeader) {
        // The identification is set on the SYN's own IP header before the factory builds the reply
        // from it.
        synIpHeader.handler.setIdenficationOrFragmentId(synIpHeader, 0);

        Packet synAckPacket = tcpPacketFactory.createSynAckPacketData(synIpHeader, synTcpHeader);

        TCPHeader tcpAckHeader = synAckPacket.getTCPHeader();
        int windowScale = tcpAckHeader.getWindowScale();
        int receiveWindow = tcpAckHeader.getWindowSize();
        // The window scale option holds a shift count, so it becomes a multiplier: a scale of 7
        // gives 2^7 = 128.
        int receiveWindowScaled = (int) Math.pow(2, windowScale);
        session.setSendWindowSizeAndScale(receiveWindow, receiveWindowScaled);

        session.setMaxSegmentSize(tcpAckHeader.getMaxSegmentSize());

        // The SYN takes one sequence number. With a SYN-ACK sequence of 5000, the next byte sent
        // is 5001, while 5000 stays unacknowledged until the client's ACK.
        session.setSendNext(tcpAckHeader.getSequenceNumber() + 1);
        session.setSendUnack(tcpAckHeader.getSequenceNumber());

        // The SYN-ACK's ack number is the next sequence expected from the client.
        session.setRecSequence(tcpAckHeader.getAckNumber());

        // Recorded so that SYN_RCVD can tell when the client has acknowledged this SYN-ACK.
        session.setSynAckNumber(tcpAckHeader.getSequenceNumber());

        // The packet is handed on for delivery to the client only after the session has been
        // updated from it.
        mSocketData.sendDataRecieved(synAckPacket);
        if(DebugHelper.DEBUG) { Log.d(TAG, getId(session) + tcpStateStrings.ADDED_SYN_ACK_PACKET_FOR_SENDING_TO_CLIENT); }
    }

    @Override
    public long getStateTimeout() {
        return STATE_TIMEOUT;
    }

    @Override
    public void onStateTimeoutResetConnection(TcpSession session) {
        resetConnection(session, TAG);
    }

    @Override
    public String getId(TcpSession session){
        return session.getTcpListenId();
    }
}
