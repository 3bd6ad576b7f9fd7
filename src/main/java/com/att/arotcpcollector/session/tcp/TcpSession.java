/*
 * Keeps the per-connection TCP bookkeeping for a session relayed through the local VPN: sequence
 * numbers, the client's advertised receive window, acknowledgement and closing flags, timestamps,
 * and the fields used for debug logging. Packets and connection events go to the state object in
 * mState, which initStates sets to the listen state; setState clears the per-state reading and
 * writing flags before the base class records the change. updateClientWindowFull2 recomputes
 * clientWindowFull from sendUnack, sendNext and sendWindow, and that flag gates isOkayToSend and
 * wasClientWindowFullSinceLastCheck. submit2 drops worker jobs for closed or closing sessions
 * before passing the rest to the base class.
 */
package com.att.arotcpcollector.session.tcp;

import android.util.Log;

import com.att.arotcpcollector.session.SelectorManager;
import com.att.arotcpcollector.session.Session;
import com.att.arotcpcollector.session.SessionManager;
import com.att.arotcpcollector.session.SessionState;
import com.att.arotcpcollector.session.SocketDataWorker;
import com.att.arotcpcollector.session.TcpDataWorkerFactory;
import com.att.arotcpcollector.session.tcp.state.TcpStateCloseWait;
import com.att.arotcpcollector.session.tcp.state.TcpStateClosed;
import com.att.arotcpcollector.session.tcp.state.TcpStateEstablished;
import com.att.arotcpcollector.session.tcp.state.TcpStateFinWait1;
import com.att.arotcpcollector.session.tcp.state.TcpStateListen;
import com.att.arotcpcollector.session.tcp.state.TcpStateSynRcvd;
import com.solderia.att.arocollector.ip.IPHandler;
import com.solderia.att.arocollector.ip.IPHeader;
import com.solderia.att.arocollector.session.tcp.TcpSessionDebugStringsBase;
import com.solderia.att.arocollector.session.tcp.TcpSessionStrings;
import com.solderia.att.arocollector.session.tcp.state.TcpStateStrings;
import com.galvotec.att.arocollector.Packet;
import com.galvotec.att.arocollector.TransportHeader;
import com.galvotec.att.arocollector.tcp.PacketHeaderException;
import com.galvotec.att.arocollector.tcp.TCPHeader;
import com.galvotec.att.arocollector.tcp.TCPPacketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.Channel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import nielsen.metersdk.localvpn.VpnServiceUtil;
import nielsen.metersdk.localvpn.util.ThreadCache;

public class TcpSession
        extends
        Session<TcpSession,
                SocketChannel,
                TCPHeader> {

  /**
   * Log tag for this class; getType also returns it, and SUPER_TAG extends it for the base class.
   */
  public static final String TAG = "ARO:TcpSession";
  private static final String SUPER_TAG = TAG+":"+"Session";

  private static final String SEND_WINDOW_WAS_FULL_FOR_MORE_THAN_MAX_DURATION = "Send Window was full for more than max duration";

  private static final String FORCED_CLOSED_TEST_HAS_BYTES_TO_READ = "forcedClosedTest - but still has bytes to read: ";
  private static final String FORCED_CLOSED_TEST_HAS_BYTES_TO_WRITE = "forcedClosedTest - session still has bytes to write: ";

  final private TcpSessionStrings tcpSessionStrings = TcpSessionStrings.getInstance();
  final private TcpSessionDebugHelperBase tcpSessionDebugHelper = TcpSessionDebugHelperFactory.getInstance().get();

  /**
   * Both processors receive this session as an argument and work on it; updateClientWindowFull,
   * submit and processNextSocketDataWorkerPerProtocol only delegate to them.
   */
  private TcpSessionWindowProcessorBase windowProcessor;
  private TcpSessionSubmissionProcessorBase submissionProcessor;

  public TcpSessionDebugStringsBase tcpSessionDebugStrings;

  /**
   * Last duration handed to updateClientWindowForParser; it is logged with each client-window
   * check.
   */
  private long lastDuration;

  /**
   * Does the client acknowledge all the data we have sent?
   * If false, the client has not acknowledged all the data we have sent.
   * if true, the client has acknowledged all the data we have sent.
   */
  private boolean isacked;
  private long recSequence;

  /**
   * The next sequence number to send.
   */
  private long sendNext;

  /**
   * Is the client's TCP receive buffer full?
   *
   * The client TCP receive buffer is full when:
   *  sendUnack + (sendWindow-1) <  sendNext
   */
  private boolean clientWindowFull;

  /**
   * Cleared when the window turns full and set again by setSleepSinceLastFull, by the one-minute
   * timeout, or by clear. While it is false, the window checks report full even if
   * clientWindowFull has gone back to false.
   */
  private boolean sleepSinceLastFull;

  /**
   * Time at which clientWindowFull last changed.
   */
  private long timeOfclientWindowFull;

  /**
   * Set when clientWindowFull changes from true to false; wasClientWindowFullSinceLastCheck
   * consumes it once and returns false.
   */
  private boolean wasClientWindowNotFullSinceLastCheck;

  /**
   * Integer.MIN_VALUE means no window has been received yet, and updateClientWindowFull2 treats
   * that case as not full.
   */
  private int sendWindow = Integer.MIN_VALUE;
  private int sendWindowSize;
  private int sendWindowScale;
  public boolean isAckAndNextTheSame;

  private int maxSegmentSize;

  private boolean hasReceivedLastSegment;

  private boolean closingConnection;

  private boolean packetCorrupted;

  private int resendPacketCounter;

  private int timestampSender;
  private int timestampReplyto;

  private boolean inContinuationMsg;
  private boolean outContinuationMsg;

  private long mSynAckNumber;
  private long mFinAckNumber;

  private long sendUnack;
  public boolean doneWriting;

  public long lastSendUnack;
  public long lastAckNumber;
  public long lastSendNext;

  public boolean loggedResetConnection;

  public boolean logDoneReading;
  public boolean loggedDelayed;
  public boolean loggedReadAfterLastSegment;
  /**
   * The logging markers start at their type's MIN_VALUE and clear restores them to it.
   */
  public int loggedDoNotWrite = Integer.MIN_VALUE;
  public int loggedDoNotRead = Integer.MIN_VALUE;
  public long loggedDoNotReadDelta = Long.MIN_VALUE;
  public long lastPeerSession = Long.MIN_VALUE;


  public TcpSession(
          final long creationTime,
          final IPHandler ipHandler,
          final InetAddress sourceAddress,
          int sourcePort,
          final InetAddress destinationAddress,
          int destinationPort,
          final ThreadCache.ThreadSession threadSession) {
    // The base class is given the TCP sending-stream and data-worker factories, so the stream and
    // worker objects it builds come from them.
    super(
            SUPER_TAG,
            creationTime,
            ipHandler,
            sourceAddress,
            sourcePort,
            destinationAddress,
            destinationPort,
            TcpSendingStreamFactory.getInstance(),
            TcpDataWorkerFactory.getInstance(),
            threadSession);

    // Fails with NullPointerException if the VPN service utility has no instance.
    Objects.requireNonNull(VpnServiceUtil.getInstance());

    throw new RuntimeException();
  }

  @Override
  public void clear(final ThreadCache.ThreadSession threadSession) {

    // Returns the logging markers to their starting sentinels, matching the field initialisers.
    lastAckNumber = Long.MIN_VALUE;
    lastSendUnack = Long.MIN_VALUE;
    lastSendNext = Long.MIN_VALUE;

    loggedResetConnection = false;

    loggedDoNotWrite = Integer.MIN_VALUE;
    loggedDoNotRead = Integer.MIN_VALUE;

    loggedDoNotReadDelta = Long.MIN_VALUE;

    lastPeerSession = Long.MIN_VALUE;

    loggedDelayed = false;
    loggedReadAfterLastSegment = false;
    logDoneReading = false;
    doneWriting = false;

    // The debug strings object is fetched from the factory only the first time; every clear after
    // that re-binds it to the current session name and thread session.
    if (tcpSessionDebugStrings == null) {
      tcpSessionDebugStrings = TcpSessionDebugHelperFactory.getInstance().getStringsFactory().getOrCreate();
    }

    tcpSessionDebugStrings.set(getSessionName(), threadSession);

    // Zero sequence numbers make updateClientWindowFull2 report not full until sendUnack and
    // sendNext are both set.
    recSequence = 0;
    sendUnack = 0;
    isAckAndNextTheSame = false;
    isacked = false;
    sendNext = 0;
    sendWindow = Integer.MIN_VALUE;
    sendWindowSize = 0;
    sendWindowScale = 0;

    // With Long.MAX_VALUE, now minus this value is negative, so the one-minute timeout in
    // wasClientWindowFullSinceLastCheck cannot fire until a window change records a real time.
    timeOfclientWindowFull = Long.MAX_VALUE;
    clientWindowFull = false;
    // Starting as true means the window checks report only the real clientWindowFull value until
    // the window first turns full.
    sleepSinceLastFull = true;

    maxSegmentSize = 0;

    hasReceivedLastSegment = false;
    closingConnection = false;

    packetCorrupted = false;
    resendPacketCounter = 0;
    timestampSender =0;
    timestampReplyto = 0;

    inContinuationMsg = false;
    outContinuationMsg = false;

    mSynAckNumber =0;

    mFinAckNumber =0;

    if (tcpSessionDebugHelper!=null){
      tcpSessionDebugHelper.reset();
    }

  }

  @Override
  protected boolean isChannelConnected(final Channel channel) throws RuntimeException {
    // A non-SocketChannel argument fails the cast with ClassCastException, and a null one throws
    // RuntimeException instead of returning false. The three checks below follow the same pattern.
    final SocketChannel socketChannel = (SocketChannel) channel;
    if (socketChannel != null) {
      return socketChannel.isConnected();
    }
    throw new RuntimeException();
  }

  @Override
  protected boolean isChannelOpen(final Channel channel) throws RuntimeException {
    final SocketChannel socketChannel = (SocketChannel) channel;
    if (socketChannel != null) {
      return socketChannel.isOpen();
    }
    throw new RuntimeException();
  }

  @Override
  protected boolean isChannelRegistered(Channel channel) throws RuntimeException {
    final SocketChannel socketChannel = (SocketChannel) channel;
    if (socketChannel != null) {
      return socketChannel.isRegistered();
    }
    throw new RuntimeException();
  }

  @Override
  protected boolean isChannelConnectionPending(Channel channel) throws RuntimeException {
    final SocketChannel socketChannel = (SocketChannel) channel;
    if (socketChannel != null) {
      return socketChannel.isConnectionPending();
    }
    throw new RuntimeException();
  }

  @SuppressWarnings("UnusedParameters")
  public void addSSLEngines(
          final InetAddress srcIp,
          final int srcPort,
          final InetAddress dstIp,
          final int dstPort) {
  }

  private void destroySSLEngines() {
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

  public void setInContinuationMsg(boolean inContinuationMsg) {
    this.inContinuationMsg = inContinuationMsg;
  }

  @Override
  public boolean readerWorkerRunning() {
    // Reports whether the reader worker is busy; the writer worker is not consulted.
    return mDataReaderWorker.isBusy();
  }

  @Override
  public void updateClientWindowForParser(final long lastDuration, final String callerInfo) {

    // The old and new durations are logged before the field is overwritten, so the log shows the
    // change.
    tcpSessionDebugHelper.logLastDuration(TAG, sessionDebugStrings.shortSessionName, this.lastDuration, lastDuration, callerInfo);
    this.lastDuration = lastDuration;

    updateClientWindowFull(tcpSessionStrings.setLastDuration, callerInfo);
  }

  @Override
  public boolean isOkayToSend() {
    // Sending is allowed only while the cached clientWindowFull flag is false; the flag is not
    // recomputed here.
    return !isClientWindowFull();
  }

  /**
   * Is the client's TCP receive buffer full?
   *
   * The client's TCP receive buffer is full when:
   *  sendUnack + (sendWindow-1) <  sendNext
   */
  public boolean isClientWindowFull() {
    return clientWindowFull;
  }

  /**
   * Returns true if the client window was full between the last time it was updated and now.
   */
  public boolean wasClientWindowFullSinceLastCheck(long now) {
    // A window that has stayed full for more than one minute (60000 ms) is forced back to not
    // full. This is logged, and the check reports false so the session is no longer held back.
    if (clientWindowFull
            &&
            now - timeOfclientWindowFull > TimeUnit.MINUTES.toMillis(1))
    {

      final StringBuilder stringBuilder = ThreadCache.getInstance().getThreadSession().stringBuilder;
      stringBuilder.delete(0, stringBuilder.length());

      Log.d(TcpSession.TAG, stringBuilder
                      .append(sessionDebugStrings.shortSessionName)
                      .append(SEND_WINDOW_WAS_FULL_FOR_MORE_THAN_MAX_DURATION)
                      .toString()
      );

      // Resets the three window fields to the values clear gives them, so the timeout cannot fire
      // again until the next real change.
      timeOfclientWindowFull = Long.MAX_VALUE;
      clientWindowFull = false;
      sleepSinceLastFull = true;

      return false;
    }

    //After calling this method, this flag will always hold false until next update window.
    if(wasClientWindowNotFullSinceLastCheck) {
      // The flag is consumed here, so only the first check after a full-to-not-full change gets
      // this false.
      wasClientWindowNotFullSinceLastCheck = false;
      return false;
    }

    // Until setSleepSinceLastFull is called, a window that has been full is still reported as
    // full, even after it opens again.
    if(!sleepSinceLastFull)
      return true;

    return clientWindowFull;
  }

  /**
   * Same answer as the end of wasClientWindowFullSinceLastCheck, without the timeout and without
   * consuming the not-full flag.
   */
  public boolean isClientWindowFullOrNotSleepSinceLastFull() {

    if(!sleepSinceLastFull)
      return true;

    return clientWindowFull;
  }

  public void setSleepSinceLastFull() {
    sleepSinceLastFull = true;
  }

  /**
   * Updates clientWindowFull with the current TCP window state (if client is OK with receiving more data)
   */
  public void updateClientWindowFull(String debugMethodName, String callerInfo) {
    windowProcessor.updateClientWindowFull(this, debugMethodName, callerInfo);
  }


  /**
   * Updates clientWindowFull with the current TCP window state (if client is OK with receiving more data)
   */
  public void updateClientWindowFull2(final String setLastDuration, final String callerInfo) {

    // A local copy keeps the log call and the condition below working on the same window value.
    final int sendWindow = this.sendWindow;
    final long sendWindowWithoutZeroAdjustment;
    boolean clientWindowFull = false;

    // Subtracting one makes the test below true while sendNext still fits within sendUnack +
    // sendWindow - 1.
    sendWindowWithoutZeroAdjustment = sendWindow - 1;

    tcpSessionDebugHelper.logClientWindow(TAG, sessionDebugStrings.shortSessionName, sendUnack, sendWindowWithoutZeroAdjustment, sendNext, sendWindow, lastDuration, 3.75f, setLastDuration, callerInfo);

    // Not full when no window has been received, when either sequence number is still zero, or
    // when sendNext fits in the window. Example: sendUnack 1000 and sendWindow 500 give a limit of
    // 1499, so sendNext 1400 is not full and sendNext 1600 is full. A zero window gives a limit of
    // sendUnack - 1, so sendNext 1000 with sendUnack 1000 is full.
    if (sendWindow == Integer.MIN_VALUE || sendUnack == 0 || sendNext == 0 || sendUnack + sendWindowWithoutZeroAdjustment >= sendNext) {

      if (sendWindow == Integer.MIN_VALUE) {
        tcpSessionDebugHelper.appendClientWindowFullFalseSendWindow(TAG, sessionDebugStrings.shortSessionName);
      } else {
        tcpSessionDebugHelper.appendClientWindowFullFalse(TAG, sessionDebugStrings.shortSessionName);
      }

    } else {
      tcpSessionDebugHelper.appendClientWindowFullTrue(TAG, sessionDebugStrings.shortSessionName);
      clientWindowFull = true;
    }

    tcpSessionDebugHelper.logClientWindowFullResult(TAG, sessionDebugStrings.shortSessionName, clientWindowFull, this.clientWindowFull);

    // Fields change only on a transition, so timeOfclientWindowFull marks when the current full or
    // not-full period began.
    if (clientWindowFull != this.clientWindowFull) {

      timeOfclientWindowFull = System.currentTimeMillis();
      this.clientWindowFull = clientWindowFull;

      // Opening the window arms the one-shot not-full report. Filling it clears
      // sleepSinceLastFull, which keeps the session reported as full until setSleepSinceLastFull
      // is called.
      if(!clientWindowFull) {
        wasClientWindowNotFullSinceLastCheck = true;
      } else {
        sleepSinceLastFull = false;
      }

      // The per-thread StringBuilder is shared, so it is emptied before building this message.
      final StringBuilder stringBuilder = ThreadCache.getInstance().getThreadSession().stringBuilder;
      stringBuilder.delete(0, stringBuilder.length());

      Log.d(TAG, stringBuilder
                      .append(sessionDebugStrings.shortSessionName)
                      .append(TcpStateStrings.getInstance().isFull)
                      .append(clientWindowFull)
                      .toString()
      );

    }

  }

  /**
   * The first sequence number of a sent segment that has not yet been acknowledged.
   * Implementations also known this as SND:UNA (send unacknowledged).
   */
  public long getSendUnack() {
    return sendUnack;
  }


  /**
   * Stores the new value without recomputing clientWindowFull; callers that need a fresh answer
   * must call updateClientWindowFull afterwards.
   */
  public void setSendUnack(final long sendUnackNext, final String callerInfo) {
    tcpSessionDebugHelper.logSetSendUnack(TAG, sessionDebugStrings.shortSessionName, this.sendUnack, sendUnackNext, callerInfo);
    this.sendUnack = sendUnackNext;
  }

  /**
   * @return The next sequence number to be sent. Implementations also known this as SND:NXT (send next).
   */
  public long getSendNext() {
    return sendNext;
  }

  /**
   * Sets the next sequence number to send and updates clientWindowFull.
   */
  public void setSendNextAck(final long sendNextAck, final String callerInfo) {

    // Storing first means the window check that follows sees the new sendNext.
    setSendNextAck2(sendNextAck, callerInfo);
    updateClientWindowFull(tcpSessionStrings.setSendNextAck, callerInfo);
  }

  /**
   * Sets the next sequence number to send without updating clientWindowFull.
   */
  public void setSendNextAck2(final long sendNextAck, final String callerInfo) {
    tcpSessionDebugHelper.logSetSendNext(TAG, sessionDebugStrings.shortSessionName, this.sendNext, sendNextAck, callerInfo);
    this.sendNext = sendNextAck;
  }

  public int getSendWindow() {
    return sendWindow;
  }

  public int getMaxSegmentSize() {
    return maxSegmentSize;
  }

  public void setMaxSegmentSize(int maxSegmentSize) {
    tcpSessionDebugHelper.logSetMaxSegmentSize(TAG, sessionDebugStrings.shortSessionName, this.maxSegmentSize, maxSegmentSize);
    this.maxSegmentSize = maxSegmentSize;

  }

  public int getSendWindowSize() {
    return sendWindowSize;
  }

  /**
   * Stores the client's window size and scale; sendWindow becomes their product, or 0 if that is not positive.
   */
  public void setSendWindowSizeAndScale(
          final int sendWindowSizeReceivedParam,
          final int sendWindowScaleReceivedParam,
          final String callerInfo) {

    // This produces the parameter unchanged in every case, and the window product below uses the
    // parameter directly.
    final int sendWindowSizeReceived =
            ((sendWindowSize == 0) && sendWindowSizeReceivedParam == 65535) ?
                    65535 :
                    sendWindowSizeReceivedParam;

    tcpSessionDebugHelper.logSendWindowSize(TAG, sessionDebugStrings.shortSessionName, sendWindowSize, sendWindowSizeReceived, callerInfo);
    tcpSessionDebugHelper.logSendWindowScale(TAG, sessionDebugStrings.shortSessionName, sendWindowScale, sendWindowScaleReceivedParam, callerInfo);

    this.sendWindowSize = sendWindowSizeReceived;
    this.sendWindowScale = sendWindowScaleReceivedParam;

    // The product is computed in int. Example: size 1024 and scale 4 give 4096; a product that is
    // zero, negative or wraps negative gives a sendWindow of 0.
    final int windowScaled = sendWindowSizeReceivedParam * sendWindowScaleReceivedParam;

    this.sendWindow = windowScaled > 0 ? windowScaled : 0;

  }

  public int getSendWindowScale() {
    return sendWindowScale;
  }

  /**
   * @return Does the client acknowledge all the data we have sent?
   * If false, the client has not acknowledged all the data we have sent.
   * if true, the client has acknowledged all the data we have sent.
   */
  public boolean isAcked() {
    return isacked;
  }

  public void setAcked(boolean acked) {

    tcpSessionDebugHelper.logSetAcked(TAG, sessionDebugStrings.shortSessionName, isacked, acked);
    this.isacked = acked;
  }

  public long getRecSequence() {
    return recSequence;
  }

  public void setRecSequence(final long recSequence) {
    tcpSessionDebugHelper.logSetRecSequence(TAG, sessionDebugStrings.shortSessionName, this.recSequence, recSequence);
    this.recSequence = recSequence;
  }

  /**
   * @return TCP Segment has reached the FIN segment.
   */
  public boolean hasReceivedLastSegment() {
    return hasReceivedLastSegment;
  }

  public void setHasReceivedLastSegment(boolean hasReceivedLastSegment) {
    tcpSessionDebugHelper.logHasReceivedLastSegment(TAG, sessionDebugStrings.shortSessionName, this.hasReceivedLastSegment, hasReceivedLastSegment);
    this.hasReceivedLastSegment = hasReceivedLastSegment;
  }

  public boolean isClosingConnection() {
    return closingConnection;
  }

  /**
   * Marking the connection as closing also calls destroySSLEngines.
   */
  private void setClosingConnection(boolean closingConnection) {
    this.closingConnection = closingConnection;
    destroySSLEngines();
  }

  public boolean isPacketCorrupted() {
    return packetCorrupted;
  }

  public void setPacketCorrupted(boolean packetCorrupted) {
    tcpSessionDebugHelper.logSetPacketCorrupted(TAG, sessionDebugStrings.shortSessionName, this.packetCorrupted, packetCorrupted);
    this.packetCorrupted = packetCorrupted;
  }

  public int getResendPacketCounter() {
    return resendPacketCounter;
  }

  public void setResendPacketCounter(int resendPacketCounter) {
    tcpSessionDebugHelper.logSetResendPacketCounter(TAG, sessionDebugStrings.shortSessionName, this.resendPacketCounter, resendPacketCounter);
    this.resendPacketCounter = resendPacketCounter;
  }

  public int getTimestampSender() {
    return timestampSender;
  }

  public void setTimestampSender(int timestampSender) {
    tcpSessionDebugHelper.logSetTimestampSender(TAG, sessionDebugStrings.shortSessionName, this.timestampSender, timestampSender);
    this.timestampSender = timestampSender;
  }

  public int getTimestampReplyto() {
    return timestampReplyto;
  }

  public void setTimestampReplyto(int timestampReplyto) {
    tcpSessionDebugHelper.logSetTimestampReplyto(TAG, sessionDebugStrings.shortSessionName, this.timestampReplyto, timestampReplyto);
    this.timestampReplyto = timestampReplyto;
  }

  @Override
  protected void initStates() {
    // Every session begins in the listen state, and the state classes move it on from there.
    mState = TcpStateListen.getInstance();
  }

  public void setSynAckNumber(final long synAckNumber) {
    tcpSessionDebugHelper.logSetSynAckNumber(TAG, sessionDebugStrings.shortSessionName, this.mSynAckNumber, synAckNumber);
    this.mSynAckNumber = synAckNumber;
  }

  public long getSynAckNumber() {
    return mSynAckNumber;
  }

  public void setFinAckNumber(long finAckNumber) {
    tcpSessionDebugHelper.logSetFinAckNumber(TAG, sessionDebugStrings.shortSessionName, this.mFinAckNumber, finAckNumber);
    this.mFinAckNumber = finAckNumber;
  }

  public long getFinAckNumber() {
    return mFinAckNumber;
  }

  @Override
  public boolean isConnectionClosed() {
    // Compares by identity with the closed-state singleton, so closed means mState is exactly that
    // instance.
    return mState == TcpStateClosed.getInstance();
  }

  @Override
  public <HeaderT extends TransportHeader> HeaderT createTransportHeader(
          byte[] dataBuffer,
          int offSet,
          IPHeader ipHeader) throws PacketHeaderException {
    // The TCP header starts right after the IP header, so the IP header length is passed as its
    // offset. The cast to the caller's header type is unchecked.
    return (HeaderT) TCPPacketFactory.getInstance().createTCPHeader(
            dataBuffer,
            offSet,
            ipHeader.getIPHeaderLength());
  }

  @Override
  protected void handlePacket(
          final Packet packet,
          final IPHeader ipHeader,
          final TCPHeader tcpHeader,
          final ThreadCache.ThreadSession threadSession) {
    // All per-packet protocol handling happens in the current state; this session only supplies
    // its fields to it.
    mState.handlePacket(this, packet, ipHeader, tcpHeader,threadSession);
  }

  @Override
  public void processSelectionKey(
          final SelectorManager selectorManager,
          final SessionManager sessionManager,
          final SelectionKey selectionKey,
          final ThreadCache.ThreadSession threadSession) throws IOException {

    // Channel readiness is handled by the selector manager's TCP path, with this session passed
    // along.
    selectorManager.processTCPSelectionKey(sessionManager, selectionKey, this, threadSession);
  }

  public void forcedClosedTest(final String callInfo)
  {
  }

  @Override
  public void closeConnection() {
    // forcedClosed is set before the state acts, so submit2 already sees it and blocks worker jobs
    // in FIN_WAIT1 and CLOSE_WAIT.
    forcedClosed = true;
    mState.closeConnection(this);
  }

  @Override
  public void resetConnection(final String callerInfo) {
    mState.resetConnection(this, callerInfo);
  }

  @Override
  protected void checkStateTimeout() {
    mState.checkStateTimeout(this);
  }

  @Override
  public int getProtocol() {
    // Throws NullPointerException if protocolUtil is null, even though the result is fixed.
    Objects.requireNonNull(protocolUtil);
    // IP protocol number for TCP
    return 6;
  }


  @Override
  public <T extends SessionState<TcpSession, TCPHeader>> void setState(final T sessionState) {

    // These flags belong to a single state, so they are cleared on every transition before the
    // base class stores the new state.
    logDoneReading = false;
    doneWriting = false;

    super.setState(sessionState);

  }

  @Override
  protected void submit(ThreadPoolExecutor threadPoolExecutor, SocketDataWorker socketDataWorker) {
    // The submission processor decides how a worker job is handled and is given this session to do
    // so.
    submissionProcessor.submit(this, threadPoolExecutor, socketDataWorker);
  }

  @Override
  public void submit2(
          final ThreadPoolExecutor threadPoolExecutor,
          final SocketDataWorker socketDataWorker) {


    // Only the third branch reaches the thread pool; the first two only log that the job was
    // dropped.
    if (isConnectionClosed()) {
      // Closed sessions no longer submit jobs
      tcpSessionDebugHelper.submitClosed(TAG, sessionDebugStrings.shortSessionName, socketDataWorker);
    } else if ((mState == TcpStateFinWait1.getInstance() || mState == TcpStateCloseWait.getInstance())
            && (socketDataWorker == mDataWriterWorker || forcedClosed)) {
      // Do not submit the writer, or any job of a forced-closed session, in FIN_WAIT1 or CLOSE_WAIT state.
      tcpSessionDebugHelper.submitClosing(TAG, sessionDebugStrings.shortSessionName, socketDataWorker);
    } else {
      super.submit(threadPoolExecutor, socketDataWorker);
    }
  }

  @Override
  public void processNextSocketDataWorkerPerProtocol(ThreadPoolExecutor threadPoolExecutor) {
    submissionProcessor.processNextSocketDataWorkerPerProtocol(TAG, this, threadPoolExecutor);
  }

  @Override
  protected void handlePacket(final Packet packet, final IPHeader ipHeader) {
    // Runs under readLockObject so the check and the set of handlePacketSinceStopReading are
    // atomic; the first packet after reading stops is logged once. This overload only logs, while
    // the four-argument overload passes packets to the state.
    synchronized (readLockObject) {
      if (stopReading && !handlePacketSinceStopReading) {
        tcpSessionDebugHelper.handlePacketStopReading(TAG, sessionDebugStrings.shortSessionName);
        handlePacketSinceStopReading = true;
      }
    }
    tcpSessionDebugHelper.handlePacket(TAG, sessionDebugStrings.shortSessionName, packet, ipHeader);
  }

  @Override
  public boolean isStateHistoryReadyToRemove() {

    final TcpStateEstablished tcpStateEstablished = TcpStateEstablished.getInstance();
    final TcpStateSynRcvd tcpStateSynRcvd = TcpStateSynRcvd.getInstance();
    final TcpStateFinWait1 tcpStateFinWait1 = TcpStateFinWait1.getInstance();
    final TcpStateClosed tcpStateClosed = TcpStateClosed.getInstance();

    // An empty history is never ready. SYN_RCVD then CLOSED, and SYN_RCVD, ESTABLISHED, FIN_WAIT1,
    // CLOSED, are also held back; any other history is ready to remove.
    if (stateHistory.size() == 0) {
      return false;
    }
    else if (stateHistory.size() == 2 &&
            stateHistory.get(0) == tcpStateSynRcvd.getState() &&
            stateHistory.get(1) == tcpStateClosed.getState()) {
      return false;
    }
    else if (stateHistory.size() == 4 &&
            stateHistory.get(0) == tcpStateSynRcvd.getState() &&
            stateHistory.get(1) == tcpStateEstablished.getState() &&
            stateHistory.get(2) == tcpStateFinWait1.getState() &&
            stateHistory.get(3) == tcpStateClosed.getState()) {
      return false;
    }

    return true;
  }

  @Override
  public boolean isStateHistoryReadyToClose() {

    final TcpStateEstablished tcpStateEstablished = TcpStateEstablished.getInstance();
    final TcpStateSynRcvd tcpStateSynRcvd = TcpStateSynRcvd.getInstance();
    final TcpStateFinWait1 tcpStateFinWait1 = TcpStateFinWait1.getInstance();

    // Not ready when the history is empty, or is exactly SYN_RCVD, or exactly SYN_RCVD,
    // ESTABLISHED, FIN_WAIT1. These are the removal patterns above with their final CLOSED
    // dropped.
    if (stateHistory.size() == 0) {
      return false;
    }
    else if (stateHistory.size() == 1 &&
            stateHistory.get(0) == tcpStateSynRcvd.getState()) {
      return false;
    }
    else if (stateHistory.size() == 3 &&
            stateHistory.get(0) == tcpStateSynRcvd.getState() &&
            stateHistory.get(1) == tcpStateEstablished.getState() &&
            stateHistory.get(2) == tcpStateFinWait1.getState()) {
      return false;
    }

    return true;
  }

  /**
   * Returns true if history has SYN_RCVD followed by ESTABLISHED
   */
  public boolean isHistorySynReceivedAndEstablished() {
    // Requires exactly two entries, so a history that has moved past ESTABLISHED returns false.
    return stateHistory.size() == 2 &&
            stateHistory.get(0) == TcpStateSynRcvd.getInstance().getState() &&
            stateHistory.get(1) == TcpStateEstablished.getInstance().getState();
  }

  @Override
  public void appendOther(StringBuilder builder) {
    // Appends the last-segment flag, isAckAndNextTheSame, the last two read lengths and
    // stopReading, each preceded by a space, to the base class's description.
    builder
            .append(" ")
            .append(hasReceivedLastSegment)
            .append(" ")
            .append(isAckAndNextTheSame)
            .append(" ")            .append(lastReadLen)

            .append(" ")            .append(lastLastReadLen)
            .append(" ")            .append(stopReading)
            ;

  }

  @Override
  public String getType() {
    return TAG;
  }
}
