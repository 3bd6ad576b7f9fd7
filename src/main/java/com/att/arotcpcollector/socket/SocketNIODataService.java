/*
 * Runs one background loop that takes packets queued by transmitData, finds or creates the session
 * each belongs to from a key built from its IP version, protocol, addresses and ports, and hands
 * the packet to that session. Each pass then lets the session manager's selector select once and
 * process ready channels. The constructor registers the instance with SocketData, so packets can
 * queue before run starts. A heartbeat flag set from another thread by triggerHeartbeats is
 * consumed at the top of each pass, so setWatchdog must be called before run. shutdown sets a
 * volatile flag that the loop checks on every pass.
 */
package com.att.arotcpcollector.socket;

import android.util.Log;

import com.att.arotcpcollector.session.Session;
import com.att.arotcpcollector.session.SessionManager;
import com.solderia.att.arocollector.ConcurrentPacketCacheFactory;
import com.solderia.att.arocollector.PacketCache;
import com.solderia.att.arocollector.ip.GenericPacketFactory;
import com.solderia.att.arocollector.ip.IPHandler;
import com.solderia.att.arocollector.ip.IPHeader;
import com.solderia.att.arocollector.session.SessionUtil;
import com.galvotec.att.arocollector.Packet;
import com.galvotec.att.arocollector.socket.ISocketDataSubscriber;
import com.galvotec.att.arocollector.socket.SocketData;
import com.galvotec.att.arocollector.tcp.PacketHeaderException;
import com.galvotec.att.arocollector.util.PacketUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.CancelledKeyException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import nielsen.metersdk.localvpn.VpnWatchdog;
import nielsen.metersdk.localvpn.session.SessionBase;
import nielsen.metersdk.localvpn.util.CrashlyticsUtil;
import nielsen.metersdk.localvpn.util.ExceptionUtil;
import nielsen.metersdk.localvpn.util.ThreadCache;

public class SocketNIODataService implements Runnable, ISocketDataSubscriber, VpnWatchdog.HeartbeatSource {

    public static final String TAG = "ARO:NioDataService";
    private VpnWatchdog mWatchdog;
    /**
     * The single heartbeat type this source reports, returned as is by getSupportedHeartbeats.
     */
    private final Set<VpnWatchdog.HeartbeatType> SUPPORTED_HEARTBEATS = new HashSet<VpnWatchdog.HeartbeatType>(){{
        add(VpnWatchdog.HeartbeatType.NIO_DATA_SERVICE);
    }};
    private final PacketUtil packetUtil = PacketUtil.getInstance();
    private final SocketData socketData = SocketData.getInstance();
    private final PacketCache concurrentPacketCache = ConcurrentPacketCacheFactory.getInstance().CACHE;
    private final GenericPacketFactory genericPacketFactory = GenericPacketFactory.getInstance();
    private final SessionUtil sessionUtil = SessionUtil.getInstance();
    /**
     * Set by triggerHeartbeats and consumed with getAndSet(false) in the loop, so several triggers
     * between two passes still produce one notifyHeartbeat.
     */
    private final AtomicBoolean mNotifyWatchdogSelector = new AtomicBoolean();

    public final SessionManager sessionManager;
    /**
     * Concurrent handoff between transmitData callers and the loop thread; it rejects null
     * elements with NullPointerException, which transmitData catches and logs.
     */
    public final Queue<Packet> dataToBeTransmitted = new LinkedBlockingQueue<>();

    public SocketNIODataService(SessionManager sessionManager){
        this.sessionManager = sessionManager;
        // From here on transmitData may be called, even before run starts; such packets wait in
        // the queue until the loop polls them.
        socketData.registerDataTransmitterSubscriber(this);
    }

    @Override
    public void run() {
        try {
            Log.d(TAG, "SocketDataService starting in background...");
            // If setWatchdog was not called first this throws NullPointerException, which is
            // logged below, and the loop never runs.
            mWatchdog.addHeartbeatSource(this);
            runTask();
        } catch(Exception e) {
            CrashlyticsUtil.getInstance().e(TAG, "Exception", ExceptionUtil.getInstance().createExceptionLog(e));
        } finally {
            try {
                // Runs on every exit path, whether a normal return after shutdown or an exception,
                // and a failure here is logged instead of leaving run.
                mWatchdog.removeHeartbeatSource(this);
            } catch(Exception e) {
                CrashlyticsUtil.getInstance().e(TAG, "Exception", ExceptionUtil.getInstance().createExceptionLog(e));
            }
        }
    }

    private volatile boolean shutdown = false;
    public void shutdown() throws Exception {
        // The flag is only read at the start of a pass, so the loop may still finish its current
        // select, processing and sleep before it returns.
        shutdown = true;
        sessionManager.shutdown();
        socketData.unregisterDataTransmitterSubscriber(this);
    }

    private final String UNABLE_TO_HANDLE_PACKET = "Unable to handle packet: ";
    private final String TAG_GET_SESSION_BY_KEY = "ARO:NioDataService - getSessionByKey: ";
    private final String PREPARE_SESSION_FOR_WRITE_SKIP_INVALID_PACKET = "prepareSessionForWrite - skip invalid packet - protocol: ";
    private final String IP_VERSION = " ip version: ";
    /**
     * Sleep length in milliseconds between passes when the queue is empty.
     */
    private final byte SELECTOR_SPIN_TIMEOUT = 5;//In milliseconds

    private void runTask() throws Exception {
        // One ThreadSession serves the whole loop; its stringBuilder is reused for every log
        // message and cleared with delete before each use.
        final ThreadCache.ThreadSession threadSession = ThreadCache.getInstance().getThreadSession();
        long sessionKey;
        Packet packetToBeHandled = null;
        Session session = null;
        IPHandler ipHandler;
        IPHeader ipHeader;
        String sessionName;
        byte[] rawData;
        byte protocol;
        byte ipVersion;
        InetAddress destIP;
        int destPort;
        InetAddress sourceIP;
        int sourcePort;
        // Allocated once and handed to removeClosedSessions on every pass.
        final ArrayList<Session> sessions = new ArrayList<>();
        while (true) {
            // Runs before the shutdown check, so closed sessions are also removed on the final
            // pass.
            sessionManager.removeClosedSessions(sessions);

            if(shutdown){
                Log.e(TAG, "DataService stopped");
                return;
            }

            //Send Trigger Heartbeat if we are to do so
            if (mNotifyWatchdogSelector.getAndSet(false)) {
                mWatchdog.notifyHeartbeat(VpnWatchdog.HeartbeatType.NIO_DATA_SERVICE);
            }
          // We get packet to be handled
            packetToBeHandled = dataToBeTransmitted.poll();

            // With an empty queue the pass goes straight to the selector work below.
            if (packetToBeHandled != null){
                rawData = packetToBeHandled.getBuffer();
                if (rawData != null){
                    try {
                        ipVersion = packetUtil.getIpVersion(rawData);
                        ipHandler = genericPacketFactory.getHandler(ipVersion);
                        // The header is parsed once and reused by the protocol and port getters
                        // and by the session key.
                        ipHeader = ipHandler.createHeaderIfNeeded(ipVersion, rawData, packetToBeHandled.length);
                        destIP = ipHandler.getDestinationIp(ipVersion, rawData, packetToBeHandled.length);
                        sourceIP = ipHandler.getSourceIp(ipVersion, rawData, packetToBeHandled.length);
                        protocol = ipHandler.getProtocol(ipVersion, rawData, ipHeader);
                        destPort = ipHandler.getDestinationPort(ipVersion, rawData, rawData.length, ipHeader);
                        sourcePort = ipHandler.getSourcePort(ipVersion, rawData, rawData.length, ipHeader);

                        sessionKey = sessionUtil.getSessionKey(ipVersion, protocol, ipHandler, ipHeader, rawData, destIP, destPort, sourceIP, sourcePort);
                        session = sessionManager.getSessionByKey(sessionKey, TAG_GET_SESSION_BY_KEY);
                        // A session is created only for a valid key with no existing session; the
                        // new session is also announced to SocketData.
                        if (sessionUtil.isValid(sessionKey)) {
                            if (session == null) {
                                session = sessionManager.createSession(ipHandler, ipHeader, rawData, packetToBeHandled.length, threadSession);
                                socketData.addNewSession(session);
                            }
                            sessionManager.selectorManager.wakeup();
                            sessionManager.selectorManager.prepareSessionForWrite(session, rawData, packetToBeHandled.length, threadSession);
                        } else { //not valid
                            // Invalid ICMP packets are logged only when SessionBase.DEBUG is on,
                            // while other protocols always log a warning.
                            if(genericPacketFactory.isICMP(protocol)){
                                if (SessionBase.DEBUG) {
                                    StringBuilder stringBuilder = threadSession.stringBuilder;
                                    stringBuilder.delete(0, stringBuilder.length());
                                    Log.d(TAG, stringBuilder.append(PREPARE_SESSION_FOR_WRITE_SKIP_INVALID_PACKET)
                                            .append(protocol)
                                            .append(IP_VERSION)
                                            .append(ipVersion).toString());
                                }
                            } else {
                                StringBuilder stringBuilder = threadSession.stringBuilder;
                                stringBuilder.delete(0, stringBuilder.length());
                                Log.w(TAG, stringBuilder.append(PREPARE_SESSION_FOR_WRITE_SKIP_INVALID_PACKET)
                                        .append(protocol)
                                        .append(IP_VERSION)
                                        .append(ipVersion).toString());
                            }
                        }

                        // Session still holds the lookup result when the key was invalid, so a
                        // packet with an invalid key is still handled if a session was found for
                        // that key.
                        if (session == null) {
                            if (!genericPacketFactory.isICMP(protocol)) {
                                sessionName = sessionUtil.getSessionName(sessionKey, sessionUtil.getName(ipHandler, ipHeader, rawData, packetToBeHandled.length, destIP, sourceIP));
                                StringBuilder anotherStringBuilder = threadSession.stringBuilder;
                                anotherStringBuilder.delete(0, anotherStringBuilder.length());
                                Log.d(TAG, anotherStringBuilder.append(UNABLE_TO_HANDLE_PACKET).append(sessionName).toString());
                            }
                        } else {
                            session.handlePacket(packetToBeHandled, threadSession);
                        }
                    } catch (PacketHeaderException e) {
                        // A header failure only skips this packet; execution continues to the
                        // release below.
                        Log.e(TAG, "PacketHeaderException", ExceptionUtil.getInstance().createExceptionLog(e));
                    }
                    // The buffer goes back to the shared cache after handling or a header failure.
                    // Any other exception from the block above skips this release and escapes
                    // runTask, ending the loop.
                    concurrentPacketCache.release(packetToBeHandled, TAG);
                } else {
                    // A packet with a null buffer is logged with a fresh exception for its stack
                    // trace and is not released.
                    Log.e(TAG,"Exception", ExceptionUtil.getInstance().createExceptionLog(new Exception()));
                }
            }

            try {
                // Select and ready-channel processing happen on every pass, even when no packet
                // was taken.
                sessionManager.selectorManager.select();
                sessionManager.selectorManager.runTask(sessionManager, threadSession);
            } catch (CancelledKeyException e1) {
                // Session is not reset between passes, so the name logged comes from the last
                // packet handled, possibly from an earlier pass.
                if (session != null) {
                    StringBuilder stringBuilder = threadSession.stringBuilder;
                    stringBuilder.delete(0, stringBuilder.length());
                    Log.e(TAG, "CancelledKeyException" + session.getMessage(stringBuilder), ExceptionUtil.getInstance().createExceptionLog(e1));
                } else {
                    Log.e(TAG, "CancelledKeyException", ExceptionUtil.getInstance().createExceptionLog(e1));
                }
                // Continuing skips the idle sleep, so the next pass starts at once.
                continue;
            } catch (IOException ioi) {
                if (session != null) {
                    StringBuilder stringBuilder = threadSession.stringBuilder;
                    stringBuilder.delete(0, stringBuilder.length());
                    Log.e(TAG, "IOException" + session.getMessage(stringBuilder), ExceptionUtil.getInstance().createExceptionLog(ioi));
                } else {
                    Log.e(TAG, "IOException", ExceptionUtil.getInstance().createExceptionLog(ioi));
                }
                // Only an IOException backs off for 100 ms before retrying; a cancelled key or any
                // other exception retries at once.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException i) {
                    Log.e(TAG, "InterruptedException", ExceptionUtil.getInstance().createExceptionLog(i));
                }
                continue;
            } catch (Exception e) {
                if (session != null){
                    StringBuilder stringBuilder = threadSession.stringBuilder;
                    stringBuilder.delete(0, stringBuilder.length());
                    Log.e(TAG, "Exception" + session.getMessage(stringBuilder), ExceptionUtil.getInstance().createExceptionLog(e));
                } else {
                    Log.e(TAG, "Exception", ExceptionUtil.getInstance().createExceptionLog(e));
                }
                continue;
            }
            //Do not rotate faster than the event cycle
            try{
                // The loop sleeps 5 ms only when no packets are queued, so a backlog is drained
                // without waiting. Only one queued packet is taken per pass.
                if (dataToBeTransmitted.isEmpty()) {
                    Thread.sleep(SELECTOR_SPIN_TIMEOUT);
                }
            }catch(InterruptedException e){
                Log.e(TAG, "Exception", ExceptionUtil.getInstance().createExceptionLog(e));
            }
        }
    }

    @Override
    public void transmitData(final Packet packet, int packetLength, ThreadCache.ThreadSession threadSession) {
        try {
            dataToBeTransmitted.add(packet);
        } catch (IllegalStateException ill) {
            Log.e(TAG, "InterruptedException", ExceptionUtil.getInstance().createExceptionLog(ill));
        } catch (NullPointerException npe) {
            CrashlyticsUtil.getInstance().e(TAG, "NullPointerException", ExceptionUtil.getInstance().createExceptionLog(npe));
        } catch (Exception e) {
            CrashlyticsUtil.getInstance().e(TAG, "Exception", ExceptionUtil.getInstance().createExceptionLog(e));
        }
    }

    @Override
    public void triggerHeartbeats() {
        //Trigger the selector for future processing
        mNotifyWatchdogSelector.set(true);
        // Waking the selector lets the loop reach the heartbeat check at the top of its next pass
        // sooner.
        sessionManager.selectorManager.wakeup();
    }

    @Override
    public void clearTriggeredHeartbeats() {
        // Drops a pending trigger, so no heartbeat is sent for it.
        mNotifyWatchdogSelector.set(false);
    }

    @Override
    public Set<VpnWatchdog.HeartbeatType> getSupportedHeartbeats() {
        return SUPPORTED_HEARTBEATS;
    }

    public void setWatchdog(VpnWatchdog mWatchdog) {
        // Must be called before run, which adds this source to the watchdog and notifies it.
        this.mWatchdog = mWatchdog;
    }
}
