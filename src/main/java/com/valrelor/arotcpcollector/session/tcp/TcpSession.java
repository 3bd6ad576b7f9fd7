/*
 * Holds the bookkeeping for one relayed TCP connection and sends every protocol event to the
 * current state object. handlePacket, closeConnection, both resetConnection forms and
 * checkStateTimeout all forward to mState, which initStates sets to the LISTEN singleton. That way
 * the behaviour changes with the object in mState rather than with branches here. The sequence,
 * window, segment-size and timestamp fields are set by callers and read by TcpDataReaderWorker to
 * pace and stamp the data it sends to the client. clear rebuilds the per-state id strings and
 * zeroes every counter, and the two state-history checks decide when the session may be closed or
 * removed.
 */
package com.valrelor.arotcpcollector.session.tcp;

import com.valrelor.arotcpcollector.session.SelectorManager;
import com.valrelor.arotcpcollector.session.Session;
import com.valrelor.arotcpcollector.session.SessionState;
import com.valrelor.arotcpcollector.session.TcpDataWorkerFactory;
import com.valrelor.arotcpcollector.session.tcp.state.TcpStateCloseWait;
import com.valrelor.arotcpcollector.session.tcp.state.TcpStateClosed;
import com.valrelor.arotcpcollector.session.tcp.state.TcpStateClosing;
import com.valrelor.arotcpcollector.session.tcp.state.TcpStateEstablished;
import com.valrelor.arotcpcollector.session.tcp.state.TcpStateFinWait1;
import com.valrelor.arotcpcollector.session.tcp.state.TcpStateFinWait2;
import com.valrelor.arotcpcollector.session.tcp.state.TcpStateLastAck;
import com.valrelor.arotcpcollector.session.tcp.state.TcpStateListen;
import com.valrelor.arotcpcollector.session.tcp.state.TcpStateSynRcvd;
import com.valrelor.arotcpcollector.session.tcp.state.TcpStateTimeWait;
import com.solderia.att.arocollector.ip.IPHandler;
import com.solderia.att.arocollector.ip.IPHeader;
import com.galvotec.att.arocollector.TransportHeader;
import com.galvotec.att.arocollector.tcp.PacketHeaderException;
import com.galvotec.att.arocollector.tcp.TCPHeader;
import com.galvotec.att.arocollector.tcp.TCPPacketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.Channel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import nielsen.metersdk.localvpn.util.ThreadCache;

public class TcpSession extends
        Session<TcpSession, SocketChannel, TCPHeader> {

    public static final String TAG = "BRO:" + TcpSession.class.getSimpleName();

    private long sendUnack; // Initial sequence number of the segments of data
    // stream already sent but did not receive
    // an ACK

    private boolean isacked; // flag to check if pendingSegment has been acked
    /**
     * TcpDataReaderWorker stamps each data segment with this value and then advances it by the
     * payload length; e.g. sendNext 1000 and a 500-byte payload give a packet at 1000 and leave
     * sendNext at 1500.
     */
    private long sendNext; // Next sequence number to send
    /**
     * This is never set directly: setSendWindowSizeAndScale stores sendWindowSize times
     * sendWindowScale here, and isClientWindowFull compares it with sendAmountSinceLastAck.
     */
    private int sendWindow; // Max receiving buffer size of (client) application
    // layer
    private int sendWindowSize; // advertised window size for the connection (us
    // to client)
    private int sendWindowScale; // window size scale for the connection
    /**
     * In this class only decreaseAmountSentSinceLastAck lowers this, under syncSendAmount, and it
     * is clamped so it never drops below zero. clear sets it back to zero.
     */
    private int sendAmountSinceLastAck; // Data size that has been sent but not
    // acked
    private int maxSegmentSize;
    /**
     * TcpDataReaderWorker passes this to the packet factory with every data packet it builds.
     */
    private long recSequence; // The client's initial sequence number
    /**
     * TcpDataReaderWorker sets this to true when a socket read returned fewer than 65535 bytes and
     * to false otherwise, then passes it to the packet factory for each segment built from that
     * read.
     */
    private boolean hasReceivedLastSegment;
    private boolean closingConnection;
    private boolean packetCorrupted;
    /**
     * TcpDataReaderWorker sets this to zero each time it stamps a new data segment with sendNext.
     */
    private int resendPacketCounter;
    // record the timestamp
    private int timestampSender; // mapping of timestampReplyto of last packet;
    /**
     * Both timestamp values are passed unchanged into every data packet that TcpDataReaderWorker
     * builds.
     */
    private int timestampReplyto; // mapping of timestampSender of last packet;
    // continues message for out and in
    private boolean inContinuationMsg;
    private boolean outContinuationMsg;
    private long mSynAckNumber; // recored the number we compute so that can
    // return correctly
    private long mFinAckNumber; // record the number we compute so that we can return correctly

    /**
     * Record something about the session that we see has been repeated, just
     * used in debugging that there are or maybe an issue logging to many items
     */
    public boolean alreadyLogged;

    /**
     * Each id is the session name followed by one state's getState value in brackets. Only clear
     * assigns them, so each id holds what the latest clear built, or null before any clear.
     */
    private String tcpListenId;
    private String tcpStateEstablishedId;
    private String tcpFinWait1Id;
    private String tcpFinWait2Id;
    private String tcpTimeWaitId;
    private String tcpSynRcvdId;
    private String tcpLaskAckId;
    private String tcpCloseWaitId;
    private String tcpStateClosingId;
    private String tcpClosedId;

    /**
     * Passes TAG and the TCP data-worker factory singleton to the base class, together with the
     * key, handler and the two endpoints.
     */
    public TcpSession(long key, IPHandler ipHandler, InetAddress srcAddress, int srcPort,
                      InetAddress dstAddress, int dstPort, ThreadCache.ThreadSession threadSession) {
        super(TAG, key, ipHandler, srcAddress, srcPort, dstAddress, dstPort,
                TcpDataWorkerFactory.getInstance(), threadSession);
    }

    /**
     * Rebuilds the per-state ids for this session and resets all counters so
     * the session can be reused.
     */
    @Override
    public void clear(ThreadCache.ThreadSession threadSession) {
        alreadyLogged = false;

        SessionState tcpListen = TcpStateListen.getInstance();
        SessionState tcpStateEstablished = TcpStateEstablished.getInstance();
        SessionState tcpSynRcvd = TcpStateSynRcvd.getInstance();
        SessionState tcpFinWait1 = TcpStateFinWait1.getInstance();
        SessionState tcpClosed = TcpStateClosed.getInstance();
        String sessionName = getSessionName();
        // The thread's shared StringBuilder is emptied before each id is built, so every id holds
        // exactly one name[state] pair. After clear returns, the builder still holds the CLOSED id
        // text.
        StringBuilder stringBuilder = threadSession.stringBuilder;
        stringBuilder.delete(0, stringBuilder.length());
        stringBuilder.append(sessionName);
        stringBuilder.append('[');
        stringBuilder.append(tcpListen.getState());
        stringBuilder.append(']');
        tcpListenId = stringBuilder.toString();
        stringBuilder.delete(0, stringBuilder.length());
        stringBuilder.append(sessionName);
        stringBuilder.append('[');
        stringBuilder.append(tcpStateEstablished.getState());
        stringBuilder.append(']');
        tcpStateEstablishedId = stringBuilder.toString();
        stringBuilder.delete(0, stringBuilder.length());
        stringBuilder.append(sessionName);
        stringBuilder.append('[');
        stringBuilder.append(tcpFinWait1.getState());
        stringBuilder.append(']');
        tcpFinWait1Id = stringBuilder.toString();
        stringBuilder.delete(0, stringBuilder.length());
        SessionState tcpFinWait2 = TcpStateFinWait2.getInstance();
        stringBuilder.append(sessionName);
        stringBuilder.append('[');
        stringBuilder.append(tcpFinWait2.getState());
        stringBuilder.append(']');
        tcpFinWait2Id = stringBuilder.toString();
        stringBuilder.delete(0, stringBuilder.length());
        SessionState tcpTimeWait = TcpStateTimeWait.getInstance();
        stringBuilder.append(sessionName);
        stringBuilder.append('[');
        stringBuilder.append(tcpTimeWait.getState());
        stringBuilder.append(']');
        tcpTimeWaitId = stringBuilder.toString();
        stringBuilder.delete(0, stringBuilder.length());
        stringBuilder.append(sessionName);
        stringBuilder.append('[');
        stringBuilder.append(tcpSynRcvd.getState());
        stringBuilder.append(']');
        tcpSynRcvdId = stringBuilder.toString();
        stringBuilder.delete(0, stringBuilder.length());
        SessionState tcpLastAck = TcpStateLastAck.getInstance();
        stringBuilder.append(sessionName);
        stringBuilder.append('[');
        stringBuilder.append(tcpLastAck.getState());
        stringBuilder.append(']');
        tcpLaskAckId = stringBuilder.toString();
        stringBuilder.delete(0, stringBuilder.length());
        SessionState tcpCloseWait = TcpStateCloseWait.getInstance();
        stringBuilder.append(sessionName);
        stringBuilder.append('[');
        stringBuilder.append(tcpCloseWait.getState());
        stringBuilder.append(']');
        tcpCloseWaitId = stringBuilder.toString();
        stringBuilder.delete(0, stringBuilder.length());
        SessionState tcpClosing = TcpStateClosing.getInstance();
        stringBuilder.append(sessionName);
        stringBuilder.append('[');
        stringBuilder.append(tcpClosing.getState());
        stringBuilder.append(']');
        tcpStateClosingId = stringBuilder.toString();
        stringBuilder.delete(0, stringBuilder.length());
        stringBuilder.append(sessionName);
        stringBuilder.append('[');
        stringBuilder.append(tcpClosed.getState());
        stringBuilder.append(']');
        tcpClosedId = stringBuilder.toString();
        // Counters and flags return to their zero values, so no sequence, window, timestamp or
        // continuation state carries over into the session's next use.
        this.recSequence = 0L;
        this.sendUnack = 0L;
        this.isacked = false;
        this.sendNext = 0L;
        this.sendWindow = 0;
        this.sendWindowSize = 0;
        this.sendWindowScale = 0;
        this.sendAmountSinceLastAck = 0;
        this.maxSegmentSize = 0;
        this.hasReceivedLastSegment = false;
        this.closingConnection = false;
        this.packetCorrupted = false;
        this.resendPacketCounter = 0;
        this.timestampSender = 0;
        this.timestampReplyto = 0;
        this.inContinuationMsg = false;
        this.outContinuationMsg = false;
        this.mSynAckNumber = 0L;
        this.mFinAckNumber = 0L;
    }

    @Override
    public boolean isChannelConnected(Channel channel)
            throws RuntimeException {
        // The cast runs before the null check. A non-SocketChannel argument therefore throws
        // ClassCastException, while null passes the cast and throws a RuntimeException with no
        // message.
        SocketChannel socketChannel = (SocketChannel) channel;
        if (socketChannel == null) {
            throw new RuntimeException();
        }

        return socketChannel.isConnected();
    }

    public boolean isOutContinuationMsg() {
        return outContinuationMsg;
    }

    public void setOutContinuationMsg(boolean outContinuationMsg) {
        this.outContinuationMsg = outContinuationMsg;
    }

    public boolean isInContinuationMsg() {
        return inContinuationMsg;
    }

    public void setInContinuationMsg(boolean CONTINUATION_MSG) {
        this.inContinuationMsg = CONTINUATION_MSG;
    }

    private final Object syncSendAmount = new Object();

    /**
     * Subtracts prevAckNum and clamps at zero; e.g. 3000 outstanding minus 4000 gives 0, not
     * -1000. The compound assignment narrows the long result back to int before the clamp.
     */
    public void decreaseAmountSentSinceLastAck(long prevAckNum) {
        synchronized (syncSendAmount) {
            sendAmountSinceLastAck -= prevAckNum;
            if (sendAmountSinceLastAck <= 0) {
                sendAmountSinceLastAck = 0;
            }
        }
    }

    /**
     * Full when a positive window has been reached, or, with no window recorded (0), once more
     * than 65535 bytes are outstanding. E.g. window 4000 with 4000 outstanding is full, and window
     * 0 with 65535 outstanding is not. A negative window makes both arms false.
     * TcpDataReaderWorker stops reading and waits while this is true.
     */
    public boolean isClientWindowFull() {
        return sendWindow > 0 && sendAmountSinceLastAck >= sendWindow
                || sendWindow == 0 && sendAmountSinceLastAck > 65535;
    }

    public long getSendUnack() {
        return sendUnack;
    }

    public void setSendUnack(long sendSegmentStartSeq) {
        this.sendUnack = sendSegmentStartSeq;
    }

    public long getSendNext() {
        return sendNext;
    }

    public void setSendNext(long sendNext) {
        this.sendNext = sendNext;
    }

    public int getSendWindow() {
        return sendWindow;
    }

    /**
     * TcpDataReaderWorker subtracts 60 from this for headers to size each payload, and uses 1024
     * instead when that leaves less than 1, as with the 0 that clear stores.
     */
    public int getMaxSegmentSize() {
        return maxSegmentSize;
    }

    public void setMaxSegmentSize(int maxSegmentSize) {
        this.maxSegmentSize = maxSegmentSize;
    }

    public int getSendWindowSize() {
        return sendWindowSize;
    }

    /**
     * The window is the plain product of size and scale, so a scale of 0 gives sendWindow 0 and
     * falls under the 65535 rule in isClientWindowFull; e.g. size 1000 and scale 4 give 4000.
     */
    public void setSendWindowSizeAndScale(int sendWindowSize, int sendWindowScale) {
        this.sendWindowSize = sendWindowSize;
        this.sendWindowScale = sendWindowScale;
        this.sendWindow = sendWindowSize * sendWindowScale;
    }

    public int getSendWindowScale() {
        return sendWindowScale;
    }

    public boolean isAcked() {
        return isacked;
    }

    public void setAcked(boolean isacked) {
        this.isacked = isacked;
    }

    public long getRecSequence() {
        return recSequence;
    }

    public void setRecSequence(long recSequence) {
        this.recSequence = recSequence;
    }

    public boolean hasReceivedLastSegment() {
        return hasReceivedLastSegment;
    }

    public void setHasReceivedLastSegment(boolean hasReceivedLastSegment) {
        this.hasReceivedLastSegment = hasReceivedLastSegment;
    }

    public boolean isClosingConnection() {
        return closingConnection;
    }

    private void setClosingConnection(boolean closingConnection) {
        this.closingConnection = closingConnection;
        destroySSLEngines();
    }

    public boolean isPacketCorrupted() {
        return packetCorrupted;
    }

    public void setPacketCorrupted(boolean packetCorrupted) {
        this.packetCorrupted = packetCorrupted;
    }

    public int getResendPacketCounter() {
        return resendPacketCounter;
    }

    public void setResendPacketCounter(int resendPacketCounter) {
        this.resendPacketCounter = resendPacketCounter;
    }

    public int getTimestampSender() {
        return timestampSender;
    }

    public void setTimestampSender(int timestampSender) {
        this.timestampSender = timestampSender;
    }

    public int getTimestampReplyto() {
        return timestampReplyto;
    }

    public void setTimestampReplyto(int timestampReplyto) {
        this.timestampReplyto = timestampReplyto;
    }

    @Override
    protected void initStates() {
        // Every session starts in the LISTEN singleton. handlePacket and the other forwarders act
        // on whatever mState holds at the time of the call.
        mState = TcpStateListen.getInstance();
    }

    public void setSynAckNumber(long mSynAckNumber) {
        this.mSynAckNumber = mSynAckNumber;
    }

    public long getSynAckNumber() {
        return mSynAckNumber;
    }

    public void setFinAckNumber(long mFinAckNumber) {
        this.mFinAckNumber = mFinAckNumber;
    }

    public long getFinAckNumber() {
        return mFinAckNumber;
    }

    @Override
    public boolean isConnectionClosed() {
        SessionState tcpClosed = TcpStateClosed.getInstance();
        // Compares the current state's getState value with the CLOSED singleton's, rather than
        // comparing the state objects themselves.
        return mState.getState() == tcpClosed.getState();
    }

    @Override
    public <HeaderT extends TransportHeader> HeaderT createTransportHeader(byte[] buffer, int offset, IPHeader ipHeader)
            throws PacketHeaderException {
        TCPPacketFactory packetFactory = TCPPacketFactory.getInstance();

        // Parsing starts at offset and is given the IP header length. Because the cast to HeaderT
        // is unchecked, a caller that expects a non-TCP header type gets a ClassCastException
        // where it uses the result, not here.
        return (HeaderT) packetFactory.createTCPHeader(
                buffer, offset, ipHeader.getIPHeaderLength());
    }

    @Override
    protected void handlePacket(byte[] buffer, int length, IPHeader lastIPheader, TCPHeader lastHeader,
                                ThreadCache.ThreadSession threadSession) {
        // Packet handling, closing, resetting and timeout checks all forward to the current state
        // and pass this session, so the state can read and update its fields.
        mState.handlePacket(this, buffer, length, lastIPheader, lastHeader, threadSession);
    }

    @Override
    public void processSelectionKey(SelectorManager selectorManager, SelectionKey key,
                                    ThreadCache.ThreadSession threadSession) throws IOException {
        // Selector events go back to the manager's TCP-specific handler, together with this
        // session.
        selectorManager.processTCPSelectionKey(key, this, threadSession);
    }

    @Override
    public void closeConnection() {
        mState.closeConnection(this);
    }

    @Override
    public void resetConnection() {
        // The no-argument reset passes TAG as the message.
        mState.resetConnection(this, TcpSession.TAG);
    }

    @Override
    public void resetConnection(String message) {
        mState.resetConnection(this, message);
    }

    @Override
    protected void checkStateTimeout() {
        mState.checkStateTimeout(this);
    }

    @Override
    public int getProtocol() {
        return protocolUtil.TCP_PROTOCOL;
    }

    @Override
    public String getType() {
        return TAG;
    }

    /**
     * Checks the session's state history against known sequences to decide
     * whether the session can be removed.
     */
    @Override
    public boolean isStateHistoryReadyToRemove() {
        SessionState tcpStateEstablished = TcpStateEstablished.getInstance();
        SessionState tcpSynRcvd = TcpStateSynRcvd.getInstance();
        SessionState tcpFinWait1 = TcpStateFinWait1.getInstance();
        SessionState tcpClosed = TcpStateClosed.getInstance();
        // An empty history never allows removal.
        if (stateHistory.size() == 0) {
            return false;
        }

        // SYN_RCVD followed directly by CLOSED
        if (stateHistory.size() == 2
                && stateHistory.get(0) == tcpSynRcvd.getState()
                && stateHistory.get(1) == tcpClosed.getState()) {
            return false;
        }

        // Goes from SYN_RCVD, to ESTABLISHED, to FIN_WAIT_1, to CLOSED
        if (stateHistory.size() == 4
                && stateHistory.get(0) == tcpSynRcvd.getState()
                && stateHistory.get(1) == tcpStateEstablished.getState()
                && stateHistory.get(2) == tcpFinWait1.getState()
                && stateHistory.get(3) == tcpClosed.getState()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isStateHistoryReadyToClose() {
        SessionState tcpStateEstablished = TcpStateEstablished.getInstance();
        SessionState tcpSynRcvd = TcpStateSynRcvd.getInstance();
        SessionState tcpFinWait1 = TcpStateFinWait1.getInstance();
        if (stateHistory.size() == 0) {
            return false;
        }

        // This handles the history we see when opening a new connection
        if (stateHistory.size() == 1
                && stateHistory.get(0) == tcpSynRcvd.getState()) {
            return false;
        }

        if (stateHistory.size() == 3
                && stateHistory.get(0) == tcpSynRcvd
                .getState()
                && stateHistory.get(1) == tcpStateEstablished.getState()
                && stateHistory.get(2) == tcpFinWait1.getState()) {
            return false;
        }
        return true;
    }

    /**
     * Each id getter returns the string that clear last built, or null if clear has not yet run on
     * this instance.
     */
    public String getTcpListenId() {
        return tcpListenId;
    }

    public String getTcpStateEstablishedId() {
        return tcpStateEstablishedId;
    }

    public String getTcpFinWait1Id() {
        return tcpFinWait1Id;
    }

    public String getTcpFinWait2Id() {
        return tcpFinWait2Id;
    }

    public String getTcpTimeWaitId() {
        return tcpTimeWaitId;
    }

    public String getTcpSynRcvdId() {
        return tcpSynRcvdId;
    }

    public String getTcpLaskAckId() {
        return tcpLaskAckId;
    }

    public String getTcpCloseWaitId() {
        return tcpCloseWaitId;
    }

    public String getTcpStateClosingId() {
        return tcpStateClosingId;
    }

    public String getTcpClosedId() {
        return tcpClosedId;
    }

    public void addSSLEngines(InetAddress sourceIP, int sourcePort, InetAddress destIP, int destPort) {
    }

    private void destroySSLEngines() {
    }
}
