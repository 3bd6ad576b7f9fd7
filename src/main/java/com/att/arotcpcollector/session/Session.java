/*
 * Tracks one proxied connection between a local VPN client and a remote host. It holds the
 * endpoints, the channel and selection key, the current state, timing and byte counters, and two
 * I/O workers: one reads from the server and one writes. Each packet from the VPN interface enters
 * through the public handlePacket, which copies it to the capture sink, parses the IP header,
 * updates the stop-reading flags and passes transport parsing to subclass hooks. Workers are
 * scheduled through processNextSocketDataWorker, which queues a requested worker while either
 * worker is busy; the parameterless overload later submits one queued worker once both are idle.
 * Instances are reused by calling clear(...), which resets every per-connection field.
 */
package com.att.arotcpcollector.session;

import android.util.Log;

import com.att.arotcpcollector.SessionStreamCache;
import com.att.arotcpcollector.session.tcp.PeerTcpSessionManagerUtil;
import com.solderia.att.arocollector.ip.GenericPacketFactory;
import com.solderia.att.arocollector.ip.IPHandler;
import com.solderia.att.arocollector.ip.IPHeader;
import com.solderia.att.arocollector.ip.v4.IPv4Header;
import com.solderia.att.arocollector.session.SessionDebugStringsBase;
import com.solderia.att.arocollector.session.SessionKeySubsetsFactory;
import com.solderia.att.arocollector.session.SessionKeyWithDestinationNetworkPart;
import com.solderia.att.arocollector.session.SessionStrings;
import com.solderia.att.arocollector.util.ProtocolUtil;
import com.galvotec.att.arocollector.Packet;
import com.galvotec.att.arocollector.TransportHeader;
import com.galvotec.att.arocollector.socket.SocketData;
import com.galvotec.att.arocollector.tcp.PacketHeaderException;
import com.galvotec.att.arocollector.util.PacketUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import nielsen.metersdk.localvpn.AddressConstants;
import nielsen.metersdk.localvpn.session.SessionBase;
import nielsen.metersdk.localvpn.session.stream.SessionStreamBase;
import nielsen.metersdk.localvpn.util.CommonSeps;
import nielsen.metersdk.localvpn.util.CommonStrings;
import nielsen.metersdk.localvpn.util.CrashlyticsUtil;
import nielsen.metersdk.localvpn.util.ThreadCache;

/**
 * SessionT is the concrete subclass type, used when casting this for the stream cache, the sending
 * stream and the peer utility. ChannelT is the NIO channel, and HeaderT is the transport header
 * kept as the last header and given to states.
 */
public class Session<SessionT extends Session, ChannelT extends SelectableChannel, HeaderT extends TransportHeader> extends SessionBase {
    protected static final String _TAG = ":Session";
    private static final String LOG_TAG = "ARO" + _TAG;
    /**
     * Sets the length of mEnterStateTime and firstTime, which clear resets index by index, so a
     * state index must stay below 13.
     */
    private static final int TOTAL_STATES = 13;
    protected final CommonSeps commonSeps = CommonSeps.getInstance();
    protected final SessionStrings sessionStrings = SessionStrings.getInstance();
    protected final ProtocolUtil protocolUtil = ProtocolUtil.getInstance();
    protected final PacketUtil packetUtil = PacketUtil.getInstance();
    private AddressConstants addressConstants = AddressConstants.getInstance();
    private final GenericPacketFactory genericPacketFactory = GenericPacketFactory.getInstance();
    protected final ThreadCache threadCache = ThreadCache.getInstance();
    private final SessionStreamCache sessionStreamCache = SessionStreamCache.getInstance();
    /**
     * Emptied by clear and passed to the debug helper on every setState; the isStateHistoryReady
     * checks are true only while it is empty.
     */
    protected final ArrayList<String> stateHistory = new ArrayList<>();
    protected final SocketData mSocketData = SocketData.getInstance();
    /**
     * isLoopSpinCountExceeded turns true once the counter reaches this value, for example after 50
     * increaseLoopSpinCount calls with no resetLoopSpinCount between them.
     */
    private final byte SPIN_LIMIT_COUNT = 50;
    /**
     * Atomic, so increment, reset and read can come from different threads without taking a lock.
     */
    private final AtomicInteger loopSpinCount = new AtomicInteger(0);
    private final ReentrantLock mStateLock = new ReentrantLock();
    /**
     * Holds workers that were deferred because a worker was busy; every add is preceded by a
     * contains check, so a worker appears at most once.
     */
    private final Queue<SocketDataWorker> mWorkerQueue = new ConcurrentLinkedQueue<>();
    /**
     * Guards stopReading, stopReadingValue and handlePacketSinceStopReading, which handlePacket
     * updates together inside synchronized blocks.
     */
    public final Object readLockObject = new Object();
    public final Object lockObject = new Object();
    /**
     * Starts at creationTime in clear; after that, both worker setters overwrite it, so it holds
     * whichever worker reported last.
     */
    private long lastAccessed;
    public final List<Packet> writerPacketList = new ArrayList<>();
    public final List<Packet> fullPacketList = new ArrayList<>();
    private final SessionDebugHelperBase sessionDebugHelper = SessionDebugHelperFactory.getInstance().get();
    public final SessionDebugStringsBase sessionDebugStrings = SessionDebugHelperFactory.getInstance().getStringsFactory().getOrCreate();
    /**
     * Both last headers are set back to null by clear through setLastHeaders.
     */
    private IPHeader lastIpHeader = null;
    private HeaderT lastHeader;
    private SelectionKey selectionKey = null;
    private int destPort;
    private InetAddress destIp;
    private int sourcePort;
    private InetAddress sourceIp;
    private long sessionKey;
    public IPHandler ipHandler;
    public String destIpAsString;
    private boolean stateHistoryChanged;
    private boolean mStreamFilteringEnabled;
    private boolean isConnected;
    protected ChannelT mChannel;
    protected SessionState<SessionT, HeaderT> mState;
    /**
     * Indexed by state number, up to TOTAL_STATES; clear zeroes every entry.
     */
    public long[] mEnterStateTime = new long[TOTAL_STATES];
    public boolean[] firstTime = new boolean[TOTAL_STATES];
    public long creationTime;
    public int lastPacketFromVpnInterfaceSize;
    public long totalBytesAddedForSendingToClient;
    public long totalDataBytesAddedForSendingToClient;
    public long timeToFirstByteReadFromServer;
    public long timeToFirstByteReadFromServerAndWrittenToClient;
    public long lastPacketSentToClient = 0L;
    public boolean isDNS;
    public boolean exception;
    public boolean forcedClosed;
    public boolean alreadyLogged;
    public boolean stopReading;
    public int stopReadingValue;
    public boolean handlePacketSinceStopReading;
    public boolean multiReadForDestination;
    public boolean firstConnectedForDestinationWithoutConflicts;
    public boolean firstConnectedForDestinationWithPossibleConflicts;
    public boolean waitedALongTime;
    /**
     * Holds the NULL_DESTINATION_NETWORK_PART placeholder until clear computes the real key from
     * the session name and destination.
     */
    public SessionKeyWithDestinationNetworkPart sessionKeyWithDestinationNetworkPart = SessionKeySubsetsFactory.getInstance().NULL_DESTINATION_NETWORK_PART;
    public boolean readInSynRcvdState;
    public boolean waitToRead;
    /**
     * Integer.MIN_VALUE is the value both read lengths hold after construction and after each
     * clear.
     */
    public int lastReadLen = Integer.MIN_VALUE;
    public int lastLastReadLen = Integer.MIN_VALUE;
    public boolean hasNUID = false;
    private final String tag;
    /**
     * The stream and both workers are final: they are created once in the constructor, kept across
     * every clear, and only reset through reset() and set().
     */
    public final SendingStreamBase sendingStream;
    protected final SocketDataWorker<SessionT> mDataReaderWorker;
    protected final SocketDataWorker<SessionT> mDataWriterWorker;

    /**
     * The stream and the workers must exist before the call to clear, because clear calls set() on
     * both workers and reset() on the stream. clear also runs the overridable getType, clear(ts)
     * and initStates, which during construction execute before a subclass's own field
     * initializers.
     */
    protected Session(String tag, long sessionKey, IPHandler ipHandler, InetAddress destIp,
                      int destPort,
                      InetAddress sourceIp, int sourcePort,
                      SendingStreamFactory sendingStreamFactory,
                      DataWorkerFactory dataWorkerFactory, ThreadCache.ThreadSession threadSession) {


        super();

        this.tag = tag;
        this.sendingStream = sendingStreamFactory.create(tag);
        this.mDataReaderWorker = dataWorkerFactory.createReader(this);
        this.mDataWriterWorker = dataWorkerFactory.createWriter(this);

        clear(sessionKey, ipHandler, destIp, destPort, sourceIp, sourcePort, threadSession);
    }

    /**
     * Resets the object for a new connection. Counters and flags go first, then the workers,
     * history and stream, then the channel, key and session stream; endpoints are assigned last,
     * and the derived values below read them. ipHandler and destIp are both dereferenced, so
     * neither may be null.
     */
    public void clear(long sessionKey, IPHandler ipHandler, InetAddress destIp,
                      int destPort,
                      InetAddress sourceIp, int sourcePort,
                      ThreadCache.ThreadSession ts) {
        totalBytesAddedForSendingToClient = 0;
        totalDataBytesAddedForSendingToClient = 0;
        this.ipHandler = ipHandler;
        // Long.MIN_VALUE is the reset value of both first-byte timings.
        timeToFirstByteReadFromServer = Long.MIN_VALUE;
        timeToFirstByteReadFromServerAndWrittenToClient = Long.MIN_VALUE;
        lastReadLen = Integer.MIN_VALUE;
        lastLastReadLen = Integer.MIN_VALUE;
        alreadyLogged = false;
        stopReading = false;
        stopReadingValue = 0;
        handlePacketSinceStopReading = false;
        multiReadForDestination = false;
        firstConnectedForDestinationWithoutConflicts = false;
        firstConnectedForDestinationWithPossibleConflicts = false;
        lastPacketSentToClient = 0L;
        exception = false;
        forcedClosed = false;
        hasNUID = false;
        waitedALongTime = false;
        readInSynRcvdState = false;
        waitToRead = false;
        lastPacketFromVpnInterfaceSize = 0;

        mDataReaderWorker.set();
        mDataWriterWorker.set();
        stateHistory.clear();
        sendingStream.reset();

        for (int i = 0; i < TOTAL_STATES; ++i) {
            mEnterStateTime[i] = 0L;
        }
        for (int i = 0; i < TOTAL_STATES; ++i) {
            firstTime[i] = false;
        }
        // Only the reference is dropped here; the channel itself is not closed by clear.
        mChannel = null;
        setLastHeaders(null, null, ts);
        selectionKey = null;
        mStreamFilteringEnabled = false;
        isConnected = false;
        // Filtering was turned off on the line before, so a later setStreamFilteringEnabled(true)
        // sees a change and fetches a fresh stream from the cache.
        releaseSessionStream();

        stateHistoryChanged = false;

        // creationTime and lastAccessed start from the same timestamp.
        creationTime = System.currentTimeMillis();
        lastAccessed = creationTime;
        this.destIp = destIp;
        this.destPort = destPort;

        this.sourceIp = sourceIp;
        this.sourcePort = sourcePort;

        this.sessionKey = sessionKey;

        // This must follow the assignments of ipHandler and destIp, since it reads both fields.
        this.destIpAsString = ipHandler.inetAddressToString(destIp);

        // Builds the session names that every later log and debug call uses, including the
        // shortSessionName read on the next line.
        sessionDebugStrings.set(this.ipHandler, getType(), sessionKey, this.destIp, this.destPort, destIpAsString, this.sourceIp, this.sourcePort, threadCache);
        // The network-part key always uses the TCP protocol constant, whatever the subclass
        // protocol is.
        sessionKeyWithDestinationNetworkPart = SessionKeySubsetsFactory.getInstance().getSessionKeyWithDestinationNetworkPart(sessionDebugStrings.shortSessionName, ipHandler.getSessionKeyWithDestinationNetworkPart(protocolUtil.TCP_PROTOCOL, this.destIp));
        // isDNS is true when the destination bytes equal the first entry of either of the two DNS
        // address tables.
        isDNS = ((packetUtil.isSame(this.destIp.getAddress(), addressConstants.DNS_ADDRESS_AS_BYTES[0])) || (packetUtil.isSame(this.destIp.getAddress(), addressConstants.DNS_2_ADDRESS_AS_BYTES[0]))) ? true : false;

        // The subclass hooks run after all base fields are set; both are empty in this class.
        clear(ts);
        initStates();

        sessionDebugHelper.clear(tag, sessionDebugStrings.shortSessionName);
    }

    /**
     * Records the length for debugging, then returns the sending stream's own result, passing this
     * session along with the data.
     */
    public boolean setSendingData(String deviceType, byte[] rawBytes, int rawBytesLength) {
        sessionDebugHelper.setSendingData(tag, sessionDebugStrings.shortSessionName, rawBytesLength);
        return sendingStream.setSendingData(deviceType, rawBytes, rawBytesLength, this);
    }

    public InetAddress getDestIp() {
        return destIp;
    }

    @Override
    public int getDestPort() {
        return destPort;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        this.isConnected = connected;
    }

    public InetAddress getSourceIp() {
        return sourceIp;
    }

    public int getSourcePort() {
        return sourcePort;
    }

    public ChannelT getChannel() {
        return mChannel;
    }

    public void setChannel(ChannelT channel) {
        sessionDebugHelper.setChannel(tag, sessionDebugStrings.shortSessionName, channel);
        mChannel = channel;
    }

    public IPHeader getLastIPheader() {
        return lastIpHeader;
    }

    public HeaderT getLastHeader() {
        return lastHeader;
    }

    /**
     * The ts argument is not read; only the two header fields change.
     */
    void setLastHeaders(IPHeader ipHeader, HeaderT h, ThreadCache.ThreadSession ts) {
        lastIpHeader = ipHeader;
        lastHeader = h;
    }

    public SelectionKey getSelectionkey() {
        return selectionKey;
    }

    public void setSelectionkey(SelectionKey selectionKey) {
        this.selectionKey = selectionKey;
    }

    @Override
    public String getSessionName() {
        return sessionDebugStrings.sessionName;
    }

    public long getSessionKey() {
        return sessionKey;
    }

    /**
     * Both worker setters write the same lastAccessed field.
     */
    public void setDataWriterWorkerLastAccessed(long lastAccessedDataWriterWorker) {
        lastAccessed = lastAccessedDataWriterWorker;
    }

    public void setDataReaderWorkerLastAccessed(long lastAccessedDataReaderWorker) {
        lastAccessed = lastAccessedDataReaderWorker;
    }

    public long getLastAccessed() {
        return lastAccessed;
    }


    /**
     * Acts only when the value changes. Enabling releases any held stream and takes one from the
     * cache for this session. Disabling keeps the stream and marks it handled with an empty
     * string, so it stays held until releaseSessionStream or clear. mSessionStream is inherited
     * from SessionBase.
     */
    void setStreamFilteringEnabled(boolean enabled) {
        if (mStreamFilteringEnabled != enabled) {
            if (enabled) {
                releaseSessionStream();
                mSessionStream = sessionStreamCache.get((SessionT) this);
            } else {
                SessionStreamBase sessionStream = mSessionStream;
                if (sessionStream != null) {
                    sessionStream.SetHandled((SessionT) this, CommonStrings.getInstance().empty);
                }
            }
            mStreamFilteringEnabled = enabled;
        }
    }

    /**
     * Empty hook that clear calls last, after the subclass clear(ts).
     */
    protected void initStates() {
    }

    public void increaseLoopSpinCount() {
        loopSpinCount.incrementAndGet();
    }

    public void resetLoopSpinCount() {
        loopSpinCount.set(0);
    }

    public boolean isLoopSpinCountExceeded() {
        return (loopSpinCount.get() >= SPIN_LIMIT_COUNT);
    }

    /**
     * Throws RuntimeException in this class; append and close reach these probes whenever a
     * channel is set.
     */
    protected boolean isChannelConnected(Channel channel) {
        throw new RuntimeException("No Impl");
    }

    protected boolean isChannelOpen(Channel channel) throws RuntimeException {
        throw new RuntimeException("No Impl");
    }

    protected boolean isChannelRegistered(Channel channel) throws RuntimeException {
        throw new RuntimeException("No Impl");
    }

    protected boolean isChannelConnectionPending(Channel channel) throws RuntimeException {
        throw new RuntimeException("No Impl");
    }

    /**
     * The order is fixed: debug log, capture copy, IP parse, raw IP hook, stop-reading flags, then
     * transport dispatch. Because the capture copy happens before parsing, even packets that fail
     * to parse are copied. It throws PacketHeaderException when the IP protocol differs from
     * getProtocol().
     */
    public final void handlePacket(Packet packet, ThreadCache.ThreadSession ts) throws PacketHeaderException {

        sessionDebugHelper.handlePacket(tag, sessionDebugStrings.shortSessionName, packet, ts);

        byte[] bytes = packet.getBuffer();
        mSocketData.sendDataToPcap(packet);
        IPHeader ipHeader = genericPacketFactory.createIpHeader(bytes, packet.length, ts);

        handlePacket(packet, ipHeader);
        // Certain IPv4 total lengths pause reading from the server; others resume it.
        if (ipHeader.getIpVersion() == packetUtil.IP_VERSION_4) {
            // The IPv4 version check above guards this cast.
            int totalLength = ((IPv4Header) ipHeader).getTotalLength();
            // Each of the four stop lengths sets stopReading, records the length and clears
            // handlePacketSinceStopReading. For example, a length of 569 sets stopReading and
            // stopReadingValue to 569. A later 848 or 178 clears stopReading. Then, while
            // stopReadingValue is still 569, another 178 sets stopReading again without changing
            // the value.
            if (totalLength == 370) {
                sessionDebugHelper.handlePacket(tag, sessionDebugStrings.shortSessionName, 370, ts);
                // Another thread synchronizing on readLockObject sees the three fields change
                // together.
                synchronized (readLockObject) {
                    handlePacketSinceStopReading = false;
                    stopReading = true;
                    stopReadingValue = 370;
                }

            } else if (totalLength == 369) {
                sessionDebugHelper.handlePacket(tag, sessionDebugStrings.shortSessionName, 369, ts);
                synchronized (readLockObject) {
                    handlePacketSinceStopReading = false;
                    stopReading = true;
                    stopReadingValue = 369;
                }

            } else if (totalLength == 569) {
                sessionDebugHelper.handlePacket(tag, sessionDebugStrings.shortSessionName, 569, ts);
                synchronized (readLockObject) {
                    handlePacketSinceStopReading = false;
                    stopReading = true;
                    stopReadingValue = 569;
                }
            }
            else if (totalLength == 394) {
                sessionDebugHelper.handlePacket(tag, sessionDebugStrings.shortSessionName, 394, ts);
                synchronized (readLockObject) {
                    handlePacketSinceStopReading = false;
                    stopReading = true;
                    stopReadingValue = 394;
                }
            } else if (stopReading) {
                if (totalLength == 848) {
                    sessionDebugHelper.handlePacketResume(tag, sessionDebugStrings.shortSessionName, 848, ts);
                    synchronized (readLockObject) {
                        stopReading = false;
                    }

                } else if (totalLength == 178) {
                    sessionDebugHelper.handlePacketResume(tag, sessionDebugStrings.shortSessionName, 178, ts);
                    synchronized (readLockObject) {
                        stopReading = false;
                    }

                }
            } else if (stopReadingValue == 569) {
                if (totalLength == 178) {
                    sessionDebugHelper.handlePacket(tag, sessionDebugStrings.shortSessionName, 178, ts);
                    synchronized (readLockObject) {
                        handlePacketSinceStopReading = false;
                        stopReading = true;
                    }
                }
            }
        }

        // When the factory rejects the header, no transport header is parsed and the packet ends
        // here.
        if (genericPacketFactory.shouldHandlePacket(ipHeader)) {
            byte protocol = ipHeader.getProtocol();
            // The byte is sign-extended before the int comparison, so a protocol field of 255
            // reads as -1, which equals this class's default getProtocol().
            if (protocol != getProtocol()) {
                String error = "******===> Unsupported protocol: " + protocol;
                PacketHeaderException exception = new PacketHeaderException(error);
                CrashlyticsUtil.getInstance().e(tag, "******===> Unsupported protocol: " + protocol, exception);
                throw exception;
            } else {
                // createTransportHeader returns null in this class, so the four-argument hook may
                // receive a null header.
                handlePacket(packet, ipHeader, createTransportHeader(bytes, packet.length, ipHeader), ts);
            }
        }
    }

    /**
     * Empty hook, called for every packet with the parsed IP header before the stop-reading
     * checks.
     */
    protected void handlePacket(Packet packet, IPHeader ipHeader) {

    }

    /**
     * Logs a fresh Exception so the report carries a stack trace.
     */
    protected void handlePacket(Packet packet, IPHeader ipHeader, HeaderT h, ThreadCache.ThreadSession ts) {
        CrashlyticsUtil.getInstance().e(tag, "Not Implemented", new Exception());
    }

    /**
     * Marks the history as changed; the flag is read by isStateHistoryChanged and cleared only
     * when a history string is built. This method does not add to stateHistory itself; it hands
     * the list to the debug helper.
     */
    public <T extends SessionState<SessionT, HeaderT>> void setState(T state) {
        mState = state;
        stateHistoryChanged = true;
        sessionDebugHelper.setState(tag, sessionDebugStrings.shortSessionName, stateHistory, state);
    }

    public void closeConnection() {
        CrashlyticsUtil.getInstance().e(tag, "Not Implemented", new Exception());
    }

    public void resetConnection(final String reason) {
        CrashlyticsUtil.getInstance().e(tag, "Not Implemented", new Exception());
    }

    protected void checkStateTimeout() {
        CrashlyticsUtil.getInstance().e(tag, "Not Implemented", new Exception());
    }

    /**
     * Checks only the reader; if the writer is busy, processNextSocketDataWorker queues the reader
     * instead of submitting it.
     */
    public void executeDataRead(ThreadPoolExecutor publicExecutor) {
        if (!readerWorkerRunning()) {
            processNextSocketDataWorkerPerProtocol(publicExecutor);
        }
    }

    /**
     * Schedules the writer only when it is idle and the sending stream reports data for this
     * session.
     */
    public void executeDataWrite(ThreadPoolExecutor publicExecutor) {
        if (!mDataWriterWorker.isBusy()) {
            if (sendingStream.hasDataToSend((SessionT) this)) {
                sessionDebugHelper.executeDataWrite(tag, sessionDebugStrings.shortSessionName, (SessionT) this);

                processNextSocketDataWorker(publicExecutor, mDataWriterWorker);
            }
        }
    }

    /**
     * The builder is per thread and shared, so it is emptied before use.
     */
    private void logSkip(String message) {
        StringBuilder sb = threadCache.getThreadSession().stringBuilder;
        sb.delete(0, sb.length());
        sb.append(sessionDebugStrings.shortSessionName).append(message);
        Log.w(tag, sb.toString());
    }

    public void processNextSocketDataWorkerPerProtocol(ThreadPoolExecutor publicExecutor) {
        processNextSocketDataWorker(publicExecutor, mDataReaderWorker);
    }

    public void processNextSocketDataWorkerPerProtocol2(ThreadPoolExecutor publicExecutor) {
        processNextSocketDataWorker(publicExecutor, mDataReaderWorker);
    }

    public boolean hasWriterWaiting() {
        return (mWorkerQueue.contains(mDataWriterWorker));
    }

    public boolean hasReaderWaiting() {
        return (mWorkerQueue.contains(mDataReaderWorker));
    }

    /**
     * If either worker is busy, w is queued once; otherwise it is submitted at once. For example,
     * if the writer is busy and the reader is requested, the reader is queued until the
     * parameterless overload runs with both workers idle.
     */
    public void processNextSocketDataWorker(ThreadPoolExecutor publicExecutor, SocketDataWorker w) {
        if (ioWorkerRunning()) {
            StringBuilder sb = threadCache.getThreadSession().stringBuilder;
            if (!mWorkerQueue.contains(w)) {
                sb.delete(0, sb.length());
                mWorkerQueue.add(w);
            } else {
                sb.delete(0, sb.length());
            }
        } else {
            submit(publicExecutor, w);
        }
    }

    /**
     * Unlike the overload above, this checks only w's own busy flag, so w can be submitted while
     * the other worker is running.
     */
    public void processNextSocketDataWorkerSelf(ThreadPoolExecutor publicExecutor, SocketDataWorker w) {
        if (w.isBusy()) {
            if (!mWorkerQueue.contains(w)) {
                mWorkerQueue.add(w);
            }
        } else {
            submit( publicExecutor, w);
        }
    }

    /**
     * Takes at most one worker per call. A polled worker that is already busy is removed from the
     * queue and not submitted.
     */
    public void processNextSocketDataWorker(ThreadPoolExecutor publicExecutor) {
        if (mDataReaderWorker.isBusy() || mDataWriterWorker.isBusy()) {
            // Nothing to do until both Reader and Writer are idle
        } else {
            SocketDataWorker d = mWorkerQueue.poll();
            if (d != null && !d.isBusy()) {
                submit(publicExecutor, d);
            }
        }
    }

    /**
     * Overridable submission point used by the scheduling methods; submit2 and submit3 do the same
     * thing publicly.
     */
    protected void submit(ThreadPoolExecutor publicExecutor, SocketDataWorker w) {
        w.submit(publicExecutor);
    }

    public void submit2(ThreadPoolExecutor publicExecutor, SocketDataWorker w) {
        w.submit(publicExecutor);
    }


    public void submit3(ThreadPoolExecutor publicExecutor, SocketDataWorker w) {
        w.submit(publicExecutor);
    }

    public boolean readerWorkerRunning() {
        return (mDataReaderWorker.isBusy());
    }
    /**
     * Same test as ioWorkerRunning: true if either worker is busy.
     */
    public boolean anyWorkerRunning() {
        return (mDataWriterWorker.isBusy() || readerWorkerRunning());
    }
    public boolean ioWorkerRunning() {
        return (mDataWriterWorker.isBusy() || (mDataReaderWorker.isBusy()));
    }

    /**
     * Clears only the OP_READ bit and keeps the others; for example, interest 5 (OP_READ|OP_WRITE)
     * becomes 4. The isValid check skips cancelled keys, where interestOps would throw.
     */
    public void closeDataRead() {
        if (selectionKey != null && selectionKey.isValid()) {
            int inst = selectionKey.interestOps();
            inst &= ~SelectionKey.OP_READ;
            selectionKey.interestOps(inst);
        }
    }

    /**
     * Package-private; this class itself never takes this lock.
     */
    ReentrantLock getStateLock() {
        return mStateLock;
    }

    public SessionState<SessionT, HeaderT> getState() {
        return mState;
    }

    /**
     * Hook run at the end of the full clear; empty here.
     */
    public void clear(ThreadCache.ThreadSession ts) {
    }

    public void updateClientWindowForParser(long clientWindow, String sessionName) {
    }

    /**
     * Always true in this class.
     */
    public boolean isOkayToSend() {
        return true;
    }

    /**
     * Empty in this class; the selector loop's work for a key lives in subclasses.
     */
    public void processSelectionKey(SelectorManager selectorManager, SessionManager sessionManager, SelectionKey key,
                                    ThreadCache.ThreadSession ts) throws IOException {
    }

    /**
     * The key is cancelled first so the selector stops reporting it. The channel is closed
     * whenever isChannelOpen() reports true.
     */
    public void close(String flag) {
        sessionDebugHelper.close(tag, sessionDebugStrings.shortSessionName, flag);

        // Cancelling does not close the channel; that happens below. The flag only reaches the
        // debug helper.
        if (selectionKey != null) {
            selectionKey.cancel();
        }
        Channel localChannel = getChannel();
        // The else branch covers both a null channel and one that is already closed.
        if (localChannel != null && isChannelOpen(localChannel)) {
            try {
                sessionDebugHelper.close2(tag, sessionDebugStrings.shortSessionName);
                localChannel.close();
            } catch (IOException e) {
                Log.e(tag, "IOException" + sessionDebugStrings.shortSessionName, e);
            }
        } else {
            sessionDebugHelper.close3(tag, sessionDebugStrings.shortSessionName);
        }
    }

    /**
     * This is for a key with no session. The channel is closed when it is not connected or is
     * still open. Channels other than SocketChannel and DatagramChannel count as not connected and
     * are closed. With a null key there is nothing to cancel or close.
     */
    public static void closeWithoutSession(SelectionKey selectionKey) {
        // The new Exception gives the log a stack trace of the caller.
        Log.w(LOG_TAG, "closeWithoutSession" + ":close - without a session", new Exception());
        if (selectionKey != null) {
            selectionKey.cancel();
        }
        SessionDebugHelperBase sessionDebugHelper = SessionDebugHelperFactory.getInstance().get();
        sessionDebugHelper.closeStatic(LOG_TAG);
        // With a null key, channel is null and only the final debug call runs.
        Channel channel = selectionKey != null ? selectionKey.channel() : null;
        boolean isConnected;
        if (channel != null) {
            if (channel instanceof SocketChannel) {
                isConnected = ((SocketChannel) channel).isConnected();
            } else if (channel instanceof DatagramChannel) {
                isConnected = ((DatagramChannel) channel).isConnected();
            } else {
                StringBuilder sb = ThreadCache.getInstance().getThreadSession().stringBuilder;
                sb.delete(0, sb.length());
                sb.append("closeWithoutSession").append(":close - without a session and not a supported TCP/UDP protocol");
                Log.e(LOG_TAG, sb.toString(), new Exception());
                isConnected = false;
            }
            // A connected channel is closed only while it is open. An unconnected one, including
            // any unsupported channel type, is always passed to close.
            if (!isConnected || channel.isOpen()) {
                try {
                    sessionDebugHelper.closeStatic(LOG_TAG, channel);
                    channel.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "IOException", e);
                }
            }
        } else {
            sessionDebugHelper.closeStatic2(LOG_TAG);
        }
    }

    public String getType() {
        return tag;
    }

    /**
     * Reads the field once and nulls it before releasing, so this session hands a given stream
     * back to the cache only once.
     */
    public void releaseSessionStream() {
        SessionStreamBase stream = mSessionStream;
        if (stream != null) {
            mSessionStream = null;
            sessionStreamCache.release(stream);
        }
    }

    /**
     * Default value that handlePacket compares with the IP protocol byte.
     */
    public int getProtocol() {
        return -1;
    }

    /**
     * Same test as isStateHistoryReadyToClose: true only when the history is empty.
     */
    public boolean isStateHistoryReadyToRemove() {
        return (stateHistory.size() <= 0);
    }

    public boolean isStateHistoryReadyToClose() {
        return (stateHistory.size() <= 0);
    }


    @Override
    public String toString() {
        return sessionDebugStrings.sessionName;
    }

    public boolean isStateHistoryChanged() {
        return stateHistoryChanged;
    }

    /**
     * The builder is reused; the returned String is the only lasting copy of the text.
     */
    public String toSessionStringWithHistory(StringBuilder sb) {
        sb.delete(0, sb.length());
        sb.append(sessionDebugStrings.sessionName).append(commonSeps.strSpace);
        return getHistoryAsString(sb);
    }

    public String toHistoryString(StringBuilder sb) {
        sb.delete(0, sb.length());
        return getHistoryAsString(sb);
    }

    /**
     * Building the text clears stateHistoryChanged, so each change is reported once. After the
     * state fields come the stop value, the flag, hardWait and the two byte totals, then the
     * history list.
     */
    private String getHistoryAsString(StringBuilder sb) {
        stateHistoryChanged = false;
        append(sb);
        sb.append(commonSeps.strSpace).append(stopReadingValue)
        .append(commonSeps.strSpace).append(handlePacketSinceStopReading)
                .append(commonSeps.strSpace).append(sendingStream.hardWait)
                .append(commonSeps.strSpace).append(totalDataBytesAddedForSendingToClient)
                .append(commonSeps.strSpace).append(totalBytesAddedForSendingToClient);
        sessionDebugHelper.append(sb, stateHistory);
        return sb.toString();
    }

    /**
     * The history is taken out as a String first, because the same builder is cleared and refilled
     * for the final message.
     */
    public String getMessage(StringBuilder sb) {
        String history = toHistoryString(sb);
        sb.delete(0, sb.length());

        PeerTcpSessionManagerUtil peerTcpSessionManagerUtil = PeerTcpSessionManagerUtil.getInstance();
        sb.append(getSessionName()).append(commonSeps.strColon).append(history).append(" peer address? ").append(peerTcpSessionManagerUtil.isAddressWithPeerIssues((SessionT)this));
        return sb.toString();
    }

    /**
     * Writes state, connection flags, queue size and lastAccessed. The four channel probes run
     * only when a channel is set, and the stream details only when a session stream is held.
     */
    public void append(StringBuilder sb) {
        sb.append(getState()).append(commonSeps.strSpace).append(isConnected())
                .append(commonSeps.strSpace).append(isConnectionClosed())
                .append(commonSeps.strSpace).append(mWorkerQueue.size())
                .append(commonSeps.strSpace).append(lastAccessed);

        ChannelT channel = getChannel();

        sb.append(commonSeps.strSpace).append(channel);
        if (channel != null) {
            sb.append(commonSeps.strSpace).append(isChannelRegistered(channel))
                    .append(commonSeps.strSpace).append(isChannelOpen(channel))
                    .append(commonSeps.strSpace).append(isChannelConnectionPending(channel))
                    .append(commonSeps.strSpace).append(isChannelConnected(channel));
        }

        SessionStreamBase stream = mSessionStream;
        if (stream != null) {
            sb.append(commonSeps.strSpace).append(stream.toString())
            .append(commonSeps.strSpace).append(stream.totalPackets);
        }

        appendOther(sb);
    }

    /**
     * Empty hook for subclasses to add text after append's fields.
     */
    public void appendOther(StringBuilder sb) {

    }

    /**
     * Returns null in this class; handlePacket passes the result straight to the transport hook.
     */
    public <T extends TransportHeader> T createTransportHeader(byte[] bytes, int length, IPHeader ipheader) throws PacketHeaderException {
        return null;
    }

}
