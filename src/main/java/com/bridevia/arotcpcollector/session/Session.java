/*
 * Holds the state of one proxied connection, keyed by its destination and source address and port.
 * Four byte buffers (received, to-send, and their clear counterparts) each have their own monitor,
 * and consumers drain each buffer by copying and then resetting it. Raw packets enter through the
 * public handlePacket, which copies them to the capture sink, parses an IPv4 header and a TCP or
 * UDP header, and hands both to the current SessionState. That state is set through initStates or
 * setState, and closeConnection, resetConnection and checkStateTimeout also delegate to it. Reader
 * and writer workers are submitted to an executor, and close cancels the selection key, closes the
 * channel and drops both workers.
 */
package com.bridevia.arotcpcollector.session;

import android.util.Log;

import com.bridevia.arotcpcollector.DebugHelper;
import com.bridevia.arotcpcollector.SessionStream;
import com.bridevia.arotcpcollector.TransportHeader;
import com.bridevia.arotcpcollector.ip.IPPacketFactory;
import com.bridevia.arotcpcollector.ip.IPv4Header;
import com.bridevia.arotcpcollector.socket.SocketData;
import com.bridevia.arotcpcollector.tcp.PacketHeaderException;
import com.bridevia.arotcpcollector.util.PacketUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.channels.Channel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import nielsen.metersdk.localvpn.session.SessionBase;
import nielsen.metersdk.localvpn.util.CrashlyticsUtil;
import nielsen.metersdk.localvpn.util.ExceptionUtil;

/**
 * Session class representing a network session, which handles data receiving and sending over
 * a socket channel for a SessionType(e.g, TCP/UDP/others)
 *
 * @param <SessionT>       the Session implementation type
 * @param <ChannelT>       the socket channel type
 * @param <HeaderT> the transport packet header type
 */
public class Session<SessionT extends Session, ChannelT extends SelectableChannel, HeaderT extends TransportHeader>
        extends SessionBase {

    private static final String TAG = "CRO:Session";

    private static final String COLON = ":";
    private static final String DASH = "-";

    private static final String UNSUPPORTED_PROTOCOL = "******===> Unsupported protocol: ";
    private static final String UNSUPPORTED_IP_VERSION = "********===> Unsupported IP Version: ";

    public static final boolean DEBUG = false;
    /**
     * Threshold for isLoopSpinCountExceeded; the test is >=, so the 50th increment since the last
     * reset makes it true.
     */
    private static final byte SPIN_LIMIT_COUNT = 50;
    static final int VPN_INTERFACE_ADDRESS = 167840257;

    private long lastAccessed;

    private SelectionKey selectionKey;
    private volatile boolean isConnected;
    /**
     * Gate for executeDataWrite, which clears it on every submission, so it must be set true again
     * before the next write can be submitted.
     */
    private boolean isDataForSendingReady;

    private final int destIp;
    private final int destPort;
    private final int sourceIp;
    private final int sourcePort;

    /**
     * Derived once from the four endpoint values, which are final, so the key always matches this
     * session's endpoints.
     */
    private int sessionKey;
    private String sessionName;
    protected SessionManager sessionManager = SessionManager.getInstance();
    private boolean secureSession;
    private SocketData pcapData = SocketData.getInstance();
    private AtomicInteger loopSpinCount;

    /**
     * Handed out through getStateLock; nothing in this class acquires it.
     */
    private final ReentrantLock mStateLock = new ReentrantLock(); //mState Lock
    protected volatile SessionState<SessionT,HeaderT> mState; // Create and Set in Subclass
    protected volatile SocketDataWorker<SessionT> mDataReaderWorker;
    protected volatile SocketDataWorker<SessionT> mDataWriterWorker;

    /**
     * Each of the four streams is guarded by its own monitor (syncReceive, syncSend,
     * syncClearReceive, syncClearSend), so work on one buffer never waits on another.
     */
    private final ByteArrayOutputStream receivingStream;
    private final ByteArrayOutputStream sendingStream;

    private final ByteArrayOutputStream clearReceivingStream;
    private final ByteArrayOutputStream clearSendingStream;
    private final Object syncReceive = new Object();
    private final Object syncSend = new Object();
    private final Object syncClearReceive = new Object();
    private final Object syncClearSend = new Object();

    protected ChannelT mChannel;

    /**
     * Remembers the last value given to setStreamFilteringEnabled, so repeating the same value
     * does nothing.
     */
    private boolean mStreamFilteringEnabled;

    /**
     * Volatile so that a thread reading these headers sees the pair most recently stored by
     * setLastHeaders.
     */
    private volatile IPv4Header lastIpHeader = null;
    private volatile HeaderT lastHeader = null;

    private final PacketUtil packetUtil = PacketUtil.getInstance();
    private final IPPacketFactory ipPacketFactory = IPPacketFactory.getInstance();
    private volatile boolean printLog;

    /**
     * @param destIp the destination ip
     * @param destPort the destination port
     * @param sourceIp the source ip
     * @param sourcePort the source port
     */
    protected Session(int destIp, int destPort, int sourceIp, int sourcePort) {
        printLog = false;
        lastAccessed = System.currentTimeMillis();
        isDataForSendingReady = false;
        selectionKey = null;
        isConnected = false;
        secureSession = false;

        receivingStream = new ByteArrayOutputStream();
        sendingStream = new ByteArrayOutputStream();
        clearReceivingStream = new ByteArrayOutputStream();
        clearSendingStream = new ByteArrayOutputStream();

        loopSpinCount = new AtomicInteger(0);

        this.destIp = destIp;
        this.destPort = destPort;
        this.sourceIp = sourceIp;
        this.sourcePort = sourcePort;
        // Computed after the endpoint fields are assigned, because it is derived from them.
        sessionKey = SessionManager.getSessionKey(destIp, destPort, sourceIp, sourcePort);

        // getName reads the endpoint fields, so this call must come after they are set.
        sessionName = getName();
        // Because this runs inside the constructor, a subclass override executes before the
        // subclass's own field initializers have run.
        initStates();

        if(DebugHelper.DEBUG) {
            Log.d(TAG, "new Session created " + this);
        }
    }

    /**
     * Add received data to the receiving stream
     */
    public boolean addReceivedData(byte[] buffer) {
        boolean result = false;
        synchronized (syncReceive) {
            try {
                // If the write throws, false is returned and the data is not passed to the session
                // stream.
                this.receivingStream.write(buffer);

                // The session stream exists only after filtering was switched on, so without it
                // the data is only buffered.
                if(mSessionStream != null) mSessionStream.AddPacket(this,"read",buffer,buffer.length,false,System.currentTimeMillis());
                result = true;
            }
            catch ( IOException ignored) {
                // no-op
            }
        }
        return  result;
    }

    /**
     * Reset receiving data stream
     */
    public void resetReceivingData() {
        synchronized (syncReceive) {
            this.receivingStream.reset();
        }
    }

    /**
     * Get Received data that will be forwarded to the sender
     */
    public byte[] getReceivedData(int headerLength) {
        synchronized (syncReceive) {
            // Get payload data and reset the receiving stream
            byte[] buffer = this.receivingStream.toByteArray();
            this.receivingStream.reset();

            // Return at most headerLength bytes; the remainder stays queued in the stream
            if (buffer.length > headerLength) {
                byte[] newSendData = new byte[headerLength];
                System.arraycopy(buffer, 0, newSendData, 0, headerLength);

                int stillToSend = buffer.length - headerLength;
                // The stream was reset just above, so the leftover becomes the new head of the
                // stream, ahead of any later additions.
                this.receivingStream.write(buffer, headerLength, stillToSend);
                buffer = newSendData;
            }
            return buffer;
        }
    }

    /**
     * Check if Session has received data
     */
    public boolean hasReceivedData() {
        return (this.receivingStream.size() > 0);
    }

    public int getReceivedDataSize() {
        synchronized (syncReceive) {
            return receivingStream.size();
        }
    }
    /**
     * Add the buffer to be sent to the destination
     */
    public boolean setSendingData(byte[] buffer) {
        boolean result = false;

        synchronized (syncSend) {
            try {
                // Data is appended, so repeated calls queue in order until getSendingData drains
                // them.
                this.sendingStream.write(buffer);

                if(mSessionStream != null) mSessionStream.AddPacket(this,"CRO:Session",buffer,buffer.length,false,System.currentTimeMillis());
                result = true;
            }
            catch (IOException e) {
                Log.e(TAG, ExceptionUtil.getInstance().IOEXCEPTION, e);
            }
        }
        return  result;
    }

    public int getSendingDataSize(){
        return  sendingStream.size();
    }

    public byte[] getSendingData(){
        synchronized (syncSend) {
            // Draining under syncSend keeps a concurrent setSendingData from being lost between
            // the copy and the reset.
            byte[] buffer = this.sendingStream.toByteArray();
            this.sendingStream.reset();

            return buffer;
        }
    }

    /**
     * Check if there's data to sent
     */
    public boolean hasDataToSend() {
        return (this.sendingStream.size() > 0);
    }

    public int getDestIp() {
        return destIp;
    }
    @Override
    public int getDestPort() {
        return destPort;
    }
    public boolean isConnected() {
        return isConnected;
    }

    /**
     * The field is volatile, so a value set here is visible to other threads without locking.
     */
    public void setConnected(boolean connected) {
        this.isConnected = connected;
    }

    public ByteArrayOutputStream getReceivingStream() {
        return receivingStream;
    }

    public ByteArrayOutputStream getSendingStream() {
        return sendingStream;
    }

    public int getSourceIp() {
        return sourceIp;
    }
    public int getSourcePort() {
        return sourcePort;
    }

    public ChannelT getChannel() {
        return mChannel;
    }

    public void setChannel(ChannelT channel) {
        if(DebugHelper.DEBUG) {
            Log.d(TAG, "setting Channel :" + channel);
        }

        this.mChannel = channel;
    }


    public IPv4Header getLastIPheader() {
        return lastIpHeader;
    }

    /**
     * Intended to be package protected
     */
    void setLastHeaders(IPv4Header ipHeader, HeaderT transportHeader) {
        // Both headers are stored together so getLastIPheader and getLastHeader describe the same
        // packet, though a reader between the two writes may see one updated and not the other.
        this.lastIpHeader = ipHeader;
        this.lastHeader = transportHeader;
    }

    public HeaderT getLastHeader() {
        return lastHeader;
    }


    public boolean isDataForSendingReady() {
        return isDataForSendingReady;
    }

    public void setDataForSendingReady(boolean dataForSendingReady) {
        isDataForSendingReady = dataForSendingReady;
    }

    public SelectionKey getSelectionkey() {
        return selectionKey;
    }

    public void setSelectionkey(SelectionKey selectionkey) {
        // The key stored here is what closeDataRead adjusts and what close cancels.
        this.selectionKey = selectionkey;
    }

    @Override
    public String getSessionName() {
        return sessionName;
    }

    int getSessionKey() {
        return sessionKey;
    }

    public long getLastAccessed() {
        return lastAccessed;
    }
    public void setLastAccessed(long lastAccessed) {
        // Starts at the construction time; nothing in this class updates it, so callers must.
        this.lastAccessed = lastAccessed;
    }

    /**
     * Add the buffer that was read from the destination server
     */
    public boolean addClearReceivedData(byte[] data) {
        boolean result = false;
        synchronized (syncClearReceive) {
            try {
                this.clearReceivingStream.write(data);
                result = true;
            }
            catch (IOException ignored) {
                // no-op
            }
        }
        return result;
    }

    public void resetClearReceivedData() {
        synchronized (syncClearReceive) {
            this.clearReceivingStream.reset();
        }
    }

    /**
     * Get received data that was originally from the destination server
     */
    public byte[] getClearReceivedData() {
        synchronized (syncClearReceive) {
            // Same copy-then-reset drain as the other streams, so each call returns only data
            // added since the previous call.
            byte[] clearData = this.clearReceivingStream.toByteArray();
            this.clearReceivingStream.reset();

            return clearData;
        }
    }
    /**
     * Add the buffer that was created by this app to be sent to the destination server
     */
    public boolean addClearSendingData(byte[] data) {
        boolean result = false;
        synchronized (syncClearSend) {
            try {
                this.clearSendingStream.write(data);
                result = true;
            } catch (IOException ignored) {
                // no-op
            }
        }
        return result;
    }

    public void resetClearSendingData() {
        synchronized (syncClearSend) {
            this.clearSendingStream.reset();
        }
    }

    /**
     * Get sending data that was originally from this app
     */
    public byte[] getClearSendingData() {
        synchronized (syncClearSend) {
            // After this call the clear sending buffer is empty until addClearSendingData is
            // called again.
            byte[] clearData = this.clearSendingStream.toByteArray();
            this.clearSendingStream.reset();

            return clearData;
        }
    }

    public boolean isSecureSession() {
        return secureSession;
    }

    public void setSecureSession(boolean secureSession) {
        this.secureSession = secureSession;
    }

    void setStreamFilteringEnabled(boolean streamFilteringEnabled){

        if(mStreamFilteringEnabled != streamFilteringEnabled) {
            if (streamFilteringEnabled) {
                // A new SessionStream is created each time filtering turns on, replacing any
                // earlier one.
                mSessionStream = new SessionStream(this);
            }   //Don't delete mSession if false. still need to clear it
            else {
                if (mSessionStream != null) {
                    // On switching off, the stream is only marked handled and the reference is
                    // kept, so later adds still record into it.
                    mSessionStream.SetHandled(this, "CRO:Session");
                }
            }
            mStreamFilteringEnabled = streamFilteringEnabled;
        }
    }


    public void increaseLoopSpinCount() {
        // Atomic so increments from several threads are all counted.
        this.loopSpinCount.incrementAndGet();
    }

    public void resetLoopSpinCount() {
        this.loopSpinCount.set(0);
    }

    public boolean isLoopSpinCountExceeded() {
        return this.loopSpinCount.get() >= SPIN_LIMIT_COUNT;
    }

    @Override
    public String toString() {
        return sessionName;
    }


    private String getName() {
        // Produces "destIp:destPort-sourceIp:sourcePort", with each address converted from its int
        // form by intToIPAddress; this is also what toString returns.
        return packetUtil.intToIPAddress(this.destIp) +
                COLON + this.destPort +
                DASH +
                packetUtil.intToIPAddress(this.sourceIp) +
                COLON + this.sourcePort;
    }


    //------------------State stuff----------


    /**
     * Generate IPv4 of appropriate type from packet
     * Generate appropriate transport header (TCP/UDP) and pass it to the current state
     */
    public final void handlePacket(byte[] packet) throws PacketHeaderException {
        // Every packet is copied to the capture sink before any parsing, including packets that
        // are then rejected.
        pcapData.sendDataToPcap(packet, false);

        IPv4Header ipHeader = this.ipPacketFactory.createIPv4Header(packet, 0);
        final byte protocol = ipHeader.getProtocol();

        // Only IPv4 is accepted; any other version is reported and thrown as a
        // PacketHeaderException.
        if (ipHeader.getIpVersion() == 4) {

            // ICMP is only logged as a warning and dropped, whereas other unknown protocols are
            // thrown.
            if (protocol == packetUtil.PROTOCOL_ICMP) {
                Log.w(TAG, UNSUPPORTED_PROTOCOL+ protocol);
            }
            else if (protocol == packetUtil.PROTOCOL_TCP || protocol == packetUtil.PROTOCOL_UDP) {
                TransportHeader transportHeader = packetUtil.createTransportHeader(packet, ipHeader);
                // A null transport header drops the packet without any log or exception.
                if (transportHeader != null) {
                    // The cast to HeaderT is unchecked, so a header type that does not match the
                    // subclass surfaces only when the state uses it.
                    handlePacket(packet, ipHeader, (HeaderT) transportHeader);
                }
            }
            else {
                PacketHeaderException e = new PacketHeaderException(UNSUPPORTED_PROTOCOL + protocol);
                CrashlyticsUtil.getInstance().e(TAG, UNSUPPORTED_PROTOCOL + protocol, e);
                throw e;
            }
        }
        else{
            PacketHeaderException e = new PacketHeaderException(UNSUPPORTED_IP_VERSION + ipHeader.getIpVersion());
            CrashlyticsUtil.getInstance().e(TAG, ExceptionUtil.getInstance().EXCEPTION, e);
            throw e;
        }
    }
    /**
     * Method to be called on handled packet
     * Responsible for passing handling to the current state
     */
    private void handlePacket(byte[] packet, IPv4Header ipHeader, HeaderT transportHeader) {
        // mState must already be set, through initStates or setState, before any packet reaches
        // this point.
        mState.handlePacket(packet, ipHeader, transportHeader);
    }

    public <T extends SessionState<SessionT,HeaderT>> void setState(T state) {
        this.mState = state;
    }

    public void closeConnection() {
        mState.closeConnection();
    }
    public void resetConnection() {
        mState.resetConnection();
    }
    void checkStateTimeout() {
        mState.checkStateTimeout();
    }
    public void executeDataRead(ThreadPoolExecutor executor){
        // A busy worker is not submitted again, and a null worker, as after closeDataRead or
        // close, makes this a no-op.
        if (mDataReaderWorker != null && !mDataReaderWorker.isBusy()) {
            mDataReaderWorker.submit(executor);
        }
    }
    public void executeDataWrite(ThreadPoolExecutor executor){
        // A write is submitted only when a worker exists, is idle, data is queued, and the ready
        // flag is set.
        if (mDataWriterWorker != null && !mDataWriterWorker.isBusy() && hasDataToSend() && isDataForSendingReady) {
            if (DebugHelper.DEBUG) {
                Log.e(TAG, this + " data to send=" + getSendingDataSize());
            }
            // The flag is cleared before submission so that a later call cannot submit again until
            // it is set anew.
            isDataForSendingReady = false;
            mDataWriterWorker.submit(executor);
        }
    }

    // Drops the reader worker and removes the read interest from the selection key
    public void closeDataRead(){
        mDataReaderWorker = null;

        // The validity check matters because changing interestOps on a cancelled key throws
        // CancelledKeyException.
        if (selectionKey != null  && selectionKey.isValid()) {
            int intOps = selectionKey.interestOps();
            // Only the OP_READ bit is cleared; any other interest bits stay registered.
            intOps &= ~SelectionKey.OP_READ;
            selectionKey.interestOps(intOps);
        }
    }
    public void closeDataWrite(){
        // Once null, executeDataWrite does nothing; the selection key is left unchanged.
        mDataWriterWorker = null;
    }
    ReentrantLock getStateLock(){
        return mStateLock;
    }

    public SessionState<SessionT,HeaderT> getState() {
        return mState;
    }

    public void close() {
        if(selectionKey != null){
            // Cancelling deregisters the channel from its selector before the channel itself is
            // closed.
            selectionKey.cancel();
        }

        Channel c = getChannel();
        // The channel is closed whenever it is still open, connected or not.
        if (c != null && c.isOpen()) {
            try {
                c.close();
            } catch (IOException e) {
                Log.e(TAG, ExceptionUtil.getInstance().IOEXCEPTION, e);
            }
        }

        // Dropping both workers makes any later executeDataRead or executeDataWrite call a no-op.
        mDataReaderWorker = null;
        mDataWriterWorker = null;

        if(DebugHelper.DEBUG) {
            Log.d(TAG, this+" session closed");
        }
    }

    protected boolean isChannelConnected(){
        // This class always reports false; a subclass must override it to report a real connection
        // state.
        return false;
    }

    /**
     * Initialize SessionState objects here
     */
    protected void initStates(){

    }


    public String getType(){
        // Returns the log tag as the type name.
        return TAG;
    }

    /**
     * Empty in this class, so both workers stay null and executeDataRead and executeDataWrite do
     * nothing unless they are set elsewhere.
     */
    public void initDataWorkers() {}

}
