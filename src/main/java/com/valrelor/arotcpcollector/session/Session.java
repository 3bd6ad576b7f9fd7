/*
 * Base state for one tracked connection between a source and a destination address and port,
 * generic over the session type, the selectable channel and the transport header. clear()
 * re-initialises every field so a pooled instance can be reused, and the constructor runs it once
 * after obtaining the reader and writer workers from the factory. Inbound bytes collect in a
 * receive buffer under syncReceive and outbound bytes in a send buffer under syncSend. getData()
 * and getSendingData() drain these buffers into reused PacketBase objects, while executeDataRead
 * and executeDataWrite hand the work to the workers on an executor. handlePacket(Packet, ...)
 * copies each packet to the shared capture, parses and checks its headers, and dispatches to a
 * protocol-specific overload; that overload, header creation, state setup and connection closing
 * are left to subclasses.
 */
package com.valrelor.arotcpcollector.session;

import android.util.Log;

import com.valrelor.arotcpcollector.DebugHelper;
import com.valrelor.arotcpcollector.SessionStreamCache;
import com.valrelor.arotcpcollector.socket.SocketData;
import com.galvotec.att.arocollector.util.PacketUtil;
import com.solderia.att.arocollector.util.ProtocolUtil;
import com.solderia.att.arocollector.PacketBase;
import com.solderia.att.arocollector.ip.GenericPacketFactory;
import com.solderia.att.arocollector.ip.IPHandler;
import com.solderia.att.arocollector.ip.IPHeader;
import com.solderia.att.arocollector.util.ReuseByteArrayOutputStream;
import com.galvotec.att.arocollector.Packet;
import com.galvotec.att.arocollector.TransportHeader;
import com.galvotec.att.arocollector.tcp.PacketHeaderException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import nielsen.metersdk.localvpn.session.SessionBase;
import nielsen.metersdk.localvpn.session.stream.SessionStreamBase;
import nielsen.metersdk.localvpn.util.CommonSeps;
import nielsen.metersdk.localvpn.util.ConcurrentByteArrayCache;
import nielsen.metersdk.localvpn.util.CrashlyticsUtil;
import nielsen.metersdk.localvpn.util.ThreadCache;

public class Session<SessionT extends Session, ChannelT extends SelectableChannel, HeaderT extends TransportHeader> 
	extends SessionBase 
{
	public static final boolean DEBUG = false;
	private static final String LOG_TAG = "BRO:Session";
	
	/**
	 * Sizes mEnterStateTime and firstTime, so any state index used with them must stay below 13.
	 */
	private static final int TOTAL_STATES = 13;
	
	/**
	 * Fixed label, without the port, used for the PacketBase buffers and several error reports;
	 * tag below is the port-prefixed form.
	 */
	private final String TAG;
	
	private final CommonSeps commonSeps;
	private final SessionStrings sessionStrings = SessionStrings.getInstance();
	/**
	 * Shared byte-array cache, handed to setBuffer when draining and used by getReceivedData to
	 * obtain the returned array.
	 */
	private final ConcurrentByteArrayCache concurrentByteArrayCache  = ConcurrentByteArrayCache.getInstance();
	protected final ProtocolUtil protocolUtil = ProtocolUtil.getInstance();
	protected final PacketUtil packetUtil = PacketUtil.getInstance();
	private final GenericPacketFactory genericPacketFactory = GenericPacketFactory.getInstance();
	private final SessionTrackerUtil sessionTrackerUtil = SessionTrackerUtil.getInstance();
	private final ThreadCache threadCache = ThreadCache.getInstance();
	
	private final SessionStreamCache sessionStreamCache = SessionStreamCache.getInstance();
	
	/**
	 * Names of the states entered through setState, in order; emptied by clear(), and its
	 * emptiness decides isStateHistoryReadyToRemove/Close.
	 */
	protected final ArrayList<String> stateHistory = new ArrayList<String>();
	private final Object syncReceive = new Object();
	private final Object syncSend = new Object();
	private final Object syncStateHistory = new Object();		// not used yet
	
	private InetAddress destIp;
	private String destIpAsString;
	private int destPort;
	private String destPortAsString;
	
	private boolean isConnected;
	private InetAddress sourceIp;
	private String sourceIpAsString;
	private int sourcePort;
	private String sourcePortAsString;
	
	private long sessionKey;
	private String sessionName;
	/**
	 * Set by setState and cleared by toHistoryString, so callers can tell whether the history text
	 * would differ from the last one built.
	 */
	private boolean stateHistoryChanged;
	
	public long creationTime;
	private long lastAccessed;
	
	private SelectionKey selectionKey;
	/**
	 * Shared capture; handlePacket gives it every incoming packet before any header parsing.
	 */
	private final SocketData pcapData = SocketData.getInstance();
	
	/**
	 * isLoopSpinCountExceeded() turns true once increaseLoopSpinCount() has run 50 times since the
	 * last reset.
	 */
	private final byte SPIN_LIMIT_COUNT = 50;
	/**
	 * Atomic so increments from several threads are not lost.
	 */
	private final AtomicInteger loopSpinCount = new AtomicInteger(0);		
	
	private final String tag;
	
	// //////////////////////// Related to state machine ///////////////////////
	private final ReentrantLock mStateLock = new ReentrantLock();
	/**
	 * Current state; getState() expects callers to hold the lock from getStateLock(), although
	 * setState itself takes no lock.
	 */
	protected SessionState<SessionT, HeaderT> mState;
		
	/**
	 * Both header fields are set only through setLastHeaders; clear() sets them to null.
	 */
	private IPHeader lastIpHeader;
	private HeaderT lastHeader;
	
	private final ByteArrayOutputStream receivingStream = new ReuseByteArrayOutputStream();
	/**
	 * The same PacketBase is returned by every getData() call, so a caller must be done with it
	 * before the next call replaces its buffer.
	 */
	private final PacketBase receivingPacket = new PacketBase();
	
	private final ByteArrayOutputStream sendingStream = new ReuseByteArrayOutputStream();
	/**
	 * Likewise reused by each getSendingData() call.
	 */
	private final PacketBase sendingPacket = new PacketBase();
	
	protected final SocketDataWorker<SessionT> mDataReaderWorker;
	protected final SocketDataWorker<SessionT> mDataWriterWorker;
	
	/**
	 * executeDataWrite requires this flag and clears it before submitting, so each true setting
	 * allows at most one writer submission.
	 */
	private boolean isDataForSendingReady = false;
	
	/**
	 * Read by setStreamFilteringEnabled so only an actual change acquires or marks a session
	 * stream.
	 */
	private boolean mStreamFilteringEnabled;

	// performance measurement
	public long[] mEnterStateTime = new long[TOTAL_STATES]; 
	/**
	 * Both per-state arrays are indexed by state number and zeroed or set to false by clear().
	 */
	public boolean [] firstTime = new boolean[TOTAL_STATES];
	public boolean hasNUID = false;
	
	/**
	 * The workers must exist before clear() runs because clear() calls set() on both, so the
	 * factory has to return non-null workers.
	 */
	protected Session(String port, 
			long sessionKey,
			IPHandler _ipHandler, 
			InetAddress destIp, 
			int destPort, 
			InetAddress sourceIp, 
			int sourcePort,
			DataWorkerFactory _dataWorkerFactory,
			ThreadCache.ThreadSession tses) 
	{	
		TAG = ":Session";
		commonSeps = CommonSeps.getInstance();
		// Port-prefixed tag; getType() returns it, so it also becomes part of the session name
		// built in clear().
		tag = port + ":Session";
		
		mDataReaderWorker = _dataWorkerFactory.createReader(this);
		mDataWriterWorker = _dataWorkerFactory.createWriter(this);
		clear(sessionKey, _ipHandler, destIp, destPort, sourceIp, sourcePort, tses);
	}	
	
	/**
	 * Prepares the object for a new connection by resetting the workers, buffers, timing arrays,
	 * channel, headers, flags and session stream. It then stores the addresses with their string
	 * forms, builds the session name, and finally runs the subclass hook and initStates().
	 */
	public void clear(long sessionKey, IPHandler _ipHandler, InetAddress destIp, int destPort, InetAddress sourceIp, int sourcePort, 
			ThreadCache.ThreadSession tses) 
	{
		mDataReaderWorker.set();
		mDataWriterWorker.set();
		
		stateHistory.clear();
		
		receivingStream.reset();
		sendingStream.reset();

		for (int i = 0; i < mEnterStateTime.length; i++){
			mEnterStateTime[i] = 0;
		}

		for (int i = 0; i < firstTime.length; i++){
			firstTime[i] = false;
		}
		mChannel = null;
		setLastHeaders(null, null, tses);
		
		isDataForSendingReady = false;
		
		selectionKey = null;
		
		// Filtering starts off, and releaseSessionStream() below drops any stream left from a
		// previous use, so a later enable always takes a new stream.
		mStreamFilteringEnabled = false;
		
		isConnected = false;
				
		releaseSessionStream();
		
		stateHistoryChanged = false;
		
		// One clock reading sets both fields, so a fresh session has equal creation and
		// last-access times.
		this.creationTime = this.lastAccessed = System.currentTimeMillis();
		
		this.destIp = destIp;
		this.destPort = destPort;
		this.destIpAsString = _ipHandler.inetAddressToString(destIp);
		this.destPortAsString = Integer.toString(this.destPort);			
		this.sourceIp = sourceIp;
		this.sourcePort = sourcePort;
		this.sourceIpAsString = _ipHandler.inetAddressToString(sourceIp);
		this.sourcePortAsString = Integer.toString(this.sourcePort);
		this.sessionKey = sessionKey;
		
		String sName = sessionTrackerUtil.getName(this.destIpAsString, this.destPortAsString, this.sourceIpAsString, this.sourcePortAsString); 
		// The name combines getType(), the key and the four address strings; for example, a
		// session built with port "8080" gets the type "8080:Session".
		this.sessionName = sessionTrackerUtil.getSessionName(getType(), this.sessionKey, sName);
		
		hasNUID = false;
		
		// The subclass hook runs after the base fields are set, so it can read the addresses and
		// key, and initStates() then comes last.
		clear(tses);
		
		initStates();
	}
	
	public void clear(ThreadCache.ThreadSession tses)
	{
		// nothing yet; implement in sub Session class if needed 
	}

	/**
	 * Appends length bytes from data to the receive buffer and mirrors them to the session stream,
	 * if any, under the direction "read". Any exception is logged and reported as false.
	 */
	public boolean addReceivedData(byte[] data, int length) {
		// synchronized in case of multiple writers
		synchronized (syncReceive) {
			try {
				receivingStream.write(data, 0, length);	
				if(mSessionStream != null) {
					mSessionStream.AddPacket(this, "read", data, length, true, System.currentTimeMillis());
				}
				return true;
			} catch (Exception e) {
				Log.e(tag, "IOException" + getSessionName(), e);
				return false;
			}
		}
	}
	
	/**
	 * Drains the whole receive buffer into receivingPacket. Copying, sizing and resetting happen
	 * under one lock, so bytes from a concurrent addReceivedData land either fully in this packet
	 * or fully in the next one.
	 */
	public PacketBase getData(){
		synchronized (syncReceive) {
			int size = receivingStream.size();
			byte[] b = receivingStream.toByteArray();
			receivingPacket.setBuffer(b, size, TAG, concurrentByteArrayCache);
			receivingStream.reset();
		
			return receivingPacket;
		}
	}
	
	/**
	 * Splits a packet: the first bytesWritten bytes are copied into an array from the cache, and
	 * the remaining packet.length - bytesWritten bytes are appended to the end of the receive
	 * buffer. For example, a 100-byte packet with bytesWritten 60 returns 60 bytes and requeues
	 * 40. bytesWritten must be between 0 and packet.length.
	 */
	public byte[] getReceivedData(PacketBase packet, int bytesWritten) {
		final byte[] bbf = packet.getBuffer();
		final byte[] ret = concurrentByteArrayCache.get(bytesWritten, tag);
		System.arraycopy(bbf, 0, ret, 0, bytesWritten);
		
		final int bytesLeft = packet.length - bytesWritten;
		synchronized (syncReceive){
			receivingStream.write(bbf, bytesWritten, bytesLeft);
		}
		return ret;
	}		
	
	public boolean hasReceivedData() {
		return receivingStream.size() > 0;
	}
	
	public int getReceivedDataSize() {
		synchronized (syncReceive) {
			return receivingStream.size();
		}
	}
	
	/**
	 * Appends to the send buffer and mirrors to the session stream under the caller's direction
	 * label; any exception is logged and reported as false.
	 */
	public boolean setSendingData(String dir, byte[] data, int length){
		synchronized (syncSend) {
			try {
				sendingStream.write(data, 0, length);
				if(mSessionStream != null) {
					mSessionStream.AddPacket(this, dir, data, length, false, System.currentTimeMillis());
				}
				return true;
			} catch (Exception e) {
				Log.e(tag, "IOException" + sessionName, e);
				return false;
			}
		}
	}	
		
	public int getSendingDataSize(){
		return sendingStream.size();
	}
	
	/**
	 * Same drain pattern as getData(), under syncSend and into the reused sendingPacket.
	 */
	public PacketBase getSendingData(){
		synchronized (syncSend) {
			int size = sendingStream.size();
			byte[] b = sendingStream.toByteArray();
			sendingPacket.setBuffer(b, size, TAG, concurrentByteArrayCache);
			sendingStream.reset();
		
			return sendingPacket;
		}
	}	
	
	public boolean hasDataToSend() {
		return sendingStream.size() > 0;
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

	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}
	
	public InetAddress getSourceIp() {
		return sourceIp;
	}

	public int getSourcePort() {
		return sourcePort;
	}
	
    /**
     * Set by setChannel, reset to null by clear(), and closed by close().
     */
    protected ChannelT mChannel;

	public ChannelT getChannel() {
		return mChannel;
	}

	public void setChannel(ChannelT channel) {
		this.mChannel = channel;
	}

	public IPHeader getLastIPheader() {
		return lastIpHeader;
	}
	
	public HeaderT getLastHeader() {
		return lastHeader;
	}
	
	@SuppressWarnings("static-method")
	void setLastHeaders(IPHeader ipHeader, HeaderT header, ThreadCache.ThreadSession tses){
		this.lastIpHeader = ipHeader;
		lastHeader = header;
	}
	
	public boolean isDataForSendingReady() {
		return isDataForSendingReady;
	}
	
	public void setDataForSendingReady(boolean re) {
		this.isDataForSendingReady = re;
	}	
	
	public SelectionKey getSelectionkey() {
		return selectionKey;
	}

	public void setSelectionkey(SelectionKey key) {
		this.selectionKey = key;
	}
	
	@Override
	public String getSessionName() {
		return this.sessionName;
	}
	
	public long getSessionKey() {
		return sessionKey;
	}
	
	public long getLastAccessed() {
		return lastAccessed;
	}
	
	public void setLastAccessed(long lastAccessed) {
		this.lastAccessed = lastAccessed;
	}		
	
	/**
	 * Acts only when the value changes. Enabling releases any held stream and takes a new one from
	 * the cache for this session. Disabling marks the current stream as handled with an empty
	 * string but keeps the reference until releaseSessionStream() or the next enable.
	 */
	void setStreamFilteringEnabled(boolean streamFilteringEnabled){
		if(mStreamFilteringEnabled != streamFilteringEnabled){
			if(streamFilteringEnabled){
				releaseSessionStream();
			
				mSessionStream = sessionStreamCache.get(this);	
			} else {
				if(mSessionStream != null){
					mSessionStream.SetHandled(this, "");
				}
			}
			mStreamFilteringEnabled = streamFilteringEnabled; 
		}
	}
	
	public void increaseLoopSpinCount(){
		loopSpinCount.incrementAndGet();
	}
	
	public void resetLoopSpinCount(){
		loopSpinCount.set(0);
	}
	
	public boolean isLoopSpinCountExceeded(){
		return loopSpinCount.get() >= SPIN_LIMIT_COUNT;
	}	
	
	@Override
	public String getDestIpAsString() {
		return destIpAsString;
	}
	
	public String getDestPortAsString() {
		return destPortAsString;
	}
	
	public String getSourceIpAsString() {
		return sourceIpAsString;
	}
	
	public String getSourcePortAsString() {
		return sourcePortAsString;
	}
	
	/**
	 * The base throws, and append() calls this whenever a channel is set, so subclasses that set a
	 * channel must override it.
	 */
	protected boolean isChannelConnected(Channel channel){
		throw new RuntimeException("No Impl");
	}
	
	/**
	 * Every packet reaches the capture first, even ones rejected later. Only when the factory says
	 * the parsed IP header should be handled are the protocol check, transport-header creation and
	 * the protocol-specific overload run.
	 */
	public final void handlePacket(Packet packet, ThreadCache.ThreadSession tses) throws PacketHeaderException{
		final byte[] packetData = packet.getBuffer();
		this.pcapData.sendDataToPcap(packet);

		IPHeader ipHeader = genericPacketFactory.createIpHeader(packetData, packet.length, tses);
		
		if(genericPacketFactory.shouldHandlePacket(ipHeader)){
			final byte prtoc = ipHeader.getProtocol();
		
			// The protocol byte is sign-extended before it is compared with the int from
			// getProtocol(), so byte values above 127 compare as negatives; for example, 0xFF
			// compares as -1.
			if(prtoc != getProtocol()){
				String err = "******===> Unsupported protocol: " + prtoc;
				PacketHeaderException ex = new PacketHeaderException(err);
				CrashlyticsUtil.getInstance().e(TAG, "******===> Unsupported protocol: " + prtoc, ex);
				throw ex;
			}
			
			final HeaderT tcpHeader = createTransportHeader(packetData, packet.length, ipHeader);    			
			
			handlePacket(packetData, packet.length, ipHeader, tcpHeader, tses);
		}		
	}
	
	public int getProtocol(){
		return -1;
	}
	
	/**
	 * Subclasses return the transport header parsed for their protocol; the base returns null.
	 */
	public <T extends TransportHeader> T createTransportHeader(byte[] packetData, int dataSize, IPHeader ipHeader) 
			throws PacketHeaderException 
	{
		return null;
	}	
	
	/**
	 * The base only reports "Not Implemented"; subclasses provide the per-protocol handling.
	 */
	protected void handlePacket(byte[] packetData, int dataSize, IPHeader ipHeader, HeaderT tcpHeader, ThreadCache.ThreadSession tses)
	{
		CrashlyticsUtil.getInstance().e(TAG, "Not Implemented", new Exception());
	}	
	
	protected void initStates(){
	}
	
	/**
	 * Records the new state, appends its name to stateHistory and flags the history as changed for
	 * the next toHistoryString().
	 */
	public <T extends SessionState<SessionT, HeaderT>> void setState(T state){
		mState = state;
		
		stateHistoryChanged = true;
		
		stateHistory.add(state.getState());
	}
	
	public void closeConnection() {
		CrashlyticsUtil.getInstance().e(TAG, "Not Implemented", new Exception());
	}
	
	public void resetConnection() {
		CrashlyticsUtil.getInstance().e(TAG, "Not Implemented", new Exception());
	}
	
	public void resetConnection(String reason) {
		CrashlyticsUtil.getInstance().e(tag, "Not Implemented", new Exception());
	}
	
	protected void checkStateTimeout() {
		CrashlyticsUtil.getInstance().e(TAG, "Not Implemented", new Exception());
	}	
	
	/**
	 * A read task is submitted only while the reader is idle, so one session never has two read
	 * tasks queued. The debug branch clears the per-thread builder before reusing it.
	 */
	public void executeDataRead(ThreadPoolExecutor executor){		
		if(!mDataReaderWorker.isBusy()){
			if(DebugHelper.DEBUG){
				StringBuilder stringBuilder = threadCache.getThreadSession().stringBuilder;
				stringBuilder.delete(0, stringBuilder.length());
				
				Log.d(tag, stringBuilder.append(this).append(" data to receive=").append(getReceivedDataSize()).toString());
			}
			mDataReaderWorker.submit(executor);
		}
	}
	
	// Expected when data for sending is ready to be sent
	public void executeDataWrite(ThreadPoolExecutor executor){
		// Submits only when the writer is idle, data is buffered and the ready flag is set. The
		// flag is cleared first, so a further write waits for another
		// setDataForSendingReady(true).
		if(!mDataWriterWorker.isBusy()){
			if(hasDataToSend() && isDataForSendingReady){
				if(DebugHelper.DEBUG){
					StringBuilder stringBuilder = threadCache.getThreadSession().stringBuilder;
					stringBuilder.delete(0, stringBuilder.length());
					
					Log.d(tag, stringBuilder.append(this).append(" data to send=").append(getSendingDataSize()).toString());
				}
				isDataForSendingReady = false;
				
				mDataWriterWorker.submit(executor);
			}
		}
	}
	
	public boolean workerRunning(){
		return mDataWriterWorker.isBusy() || mDataReaderWorker.isBusy();
	}

	/**
	 * Clears only the OP_READ bit and keeps the other interests; for example, an interest of
	 * OP_READ|OP_WRITE (1|4 = 5) becomes 4. The validity check matters because interestOps on a
	 * cancelled key throws CancelledKeyException.
	 */
	public void closeDataRead(){
		if(selectionKey != null && selectionKey.isValid()){
		    int interOps = selectionKey.interestOps();
		    interOps &= ~SelectionKey.OP_READ;  // stop listening for reads
		    selectionKey.interestOps(interOps);
		}
	}
	
	ReentrantLock getStateLock(){
		return mStateLock;
	}
	
	// use lock.lock before accessing
	public SessionState<SessionT, HeaderT> getState(){
		return mState;
	}
	
	/**
	 * The key is cancelled first so the selector stops reporting it. The channel is closed
	 * whenever it is still open, connected or not.
	 */
	public void close(String reason){
		if(selectionKey != null){
			selectionKey.cancel();
		}

		ChannelT ch = getChannel();
		if (ch != null && ch.isOpen()) {
			try {
				ch.close();
			} catch (IOException e) {
				Log.e(tag, "IOException" + sessionName, e);
			}
		}		
	}	
	
	/**
	 * For keys with no session attached. The key is cancelled, and the channel is closed only when
	 * its isOpen() returns true. Unknown channel types log an error and are then closed.
	 */
	public static void closeWithoutSession(SelectionKey key){
		Log.w(LOG_TAG, "close - without a session", new Exception());
		
		if(key != null){
			key.cancel();
		}
		
		boolean isClosed = false;	
		// With a null key, chan stays null, so the method does nothing beyond the warning log.
		Channel chan = key != null ? key.channel() : null;
		if(chan != null){
			if(chan instanceof SocketChannel){
				isClosed = !((SocketChannel)chan).isOpen();
			} else if(chan instanceof DatagramChannel){
				isClosed = !((DatagramChannel)chan).isOpen();
			} else {
				Log.e(LOG_TAG, "close - without a session and not a supported TCP/UDP protocol", new Exception());
			}
			
			if(!isClosed) {
				try {
					chan.close();
				} catch (IOException e) {
					Log.e(LOG_TAG, "IOException", e);
				}
			}
		}
	}	
	
	/**
	 * Returns the port-prefixed tag, which clear() uses as the type part of the session name.
	 */
	public String getType() {
		return tag;
	}	
	
	/**
	 * The field is nulled before the stream is released, so this session stops referring to a
	 * stream that is back in the cache.
	 */
	public void releaseSessionStream() {
		if(mSessionStream != null){
			SessionStreamBase sessionStream = mSessionStream;
			mSessionStream = null;
			sessionStreamCache.release(sessionStream);
		}
	}

	/**
	 * Both readiness checks return true exactly when no state has been recorded since the last
	 * clear().
	 */
	public boolean isStateHistoryReadyToRemove() {
		return stateHistory.size() <= 0;
	}
	
	public boolean isStateHistoryReadyToClose() {
		return stateHistory.size() <= 0;
	}	
	
	@Override
	public String toString(){
		return sessionName;
	}

	public boolean isStateHistoryChanged() {
		return stateHistoryChanged;
	}	
	
	/**
	 * Overwrites the caller's builder with the append() line and then, if a session stream exists,
	 * its total packet count and its own text plus a newline. It also clears the changed flag.
	 */
	public String toHistoryString(StringBuilder sb){
		stateHistoryChanged = false;
		sb.delete(0, sb.length());
		
		append(sb);
		
		// Reads mSessionStream once, so the null check and the later uses see the same stream even
		// if it is released meanwhile.
		SessionStreamBase sessionStream = mSessionStream;
		if(sessionStream != null) {
			sb.append(" ");
			sb.append("BRO:SessionStream");
			sb.append(":");
			sb.append(" ");
			sb.append(sessionStream.totalPackets);
			
			sb.append(" ");
			sessionStream.append(this, sb);
			sb.append("\n");
		}		
		
		return sb.toString();
	}
	
	/**
	 * The history text is captured as a String before the shared builder is cleared and refilled,
	 * giving "<session name>:<history>".
	 */
	public String getMessage(StringBuilder sb){
		String s = toHistoryString(sb);
		sb.delete(0, sb.length());
		sb.append(getSessionName()).append(":").append(s);
		
		return sb.toString();
	}
	
	/**
	 * Writes space-separated fields; the channel's connection status is added only for a non-null
	 * channel, since isChannelConnected needs one.
	 */
	public void append(StringBuilder sb){
		sb.append(TAG).append(":").append(" ").append(getSessionName()).append(" ");
		sb.append(getState()).append(" ");
		sb.append(isConnected()).append(" ");
		sb.append(isConnectionClosed()).
		append(" ").append(getLastAccessed());
		
		ChannelT chan = getChannel();
		sb.append(" ").append(chan);
		if(chan != null){
			sb.append(" ").append(isChannelConnected(chan));
		}
	}
	
	@Override
	public boolean isConnectionClosed() {
		return false;
	}	
	
	public void processSelectionKey(SelectorManager selMgr, SelectionKey key, ThreadCache.ThreadSession tses) throws IOException  {		
	}
	
}
