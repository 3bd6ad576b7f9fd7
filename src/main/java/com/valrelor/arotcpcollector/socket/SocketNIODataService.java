package com.valrelor.arotcpcollector.socket;

import android.util.Log;

import com.valrelor.arotcpcollector.session.Session;
import com.valrelor.arotcpcollector.session.SessionManager;
import com.valrelor.arotcpcollector.session.SessionTrackerUtil;
import com.galvotec.att.arocollector.util.PacketUtil;
import com.solderia.att.arocollector.ip.GenericPacketFactory;
import com.solderia.att.arocollector.ip.IPHandler;
import com.solderia.att.arocollector.ip.IPHeader;
import com.galvotec.att.arocollector.Packet;
import com.galvotec.att.arocollector.tcp.PacketHeaderException;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import nielsen.metersdk.localvpn.VpnWatchdog;
import nielsen.metersdk.localvpn.util.CrashlyticsUtil;
import nielsen.metersdk.localvpn.util.ThreadCache;
import nielsen.metersdk.localvpn.util.ThreadCache.ThreadSession;

/**
 * Runs on one thread: takes at most one queued packet per pass, routes it to its session, drives
 * the selector, then pauses briefly. Also reports NIO_DATA_SERVICE heartbeats to the watchdog.
 */
public class SocketNIODataService implements Runnable, ISocketDataSubscriber, VpnWatchdog.HeartbeatSource
{

    public static final String TAG = "BRO:NioDataService";

    private final Set<VpnWatchdog.HeartbeatType> SUPPORTED_HEARTBEATS = new HashSet<VpnWatchdog.HeartbeatType>()
    {
        {
            add(VpnWatchdog.HeartbeatType.NIO_DATA_SERVICE);
        }
    };
    private final PacketUtil packetUtil = PacketUtil.getInstance();
    private final SocketData socketData = SocketData.getInstance();
    private final GenericPacketFactory genericPacketFactory = GenericPacketFactory.getInstance();
    private final SessionTrackerUtil sessionTrackerUtil = SessionTrackerUtil.getInstance();

    private final String UNABLE_TO_HANDLE_PACKET = "Unable to handle packet: ";
    private final String TAG_GET_SESSION_BY_KEY = "BRO:NioDataService - getSessionByKey: ";
    private final String PREPARE_SESSION_FOR_WRITE_SKIP_INVALID_PACKET = "prepareSessionForWrite - skip invalid packet - protocol: ";
    private final String IP_VERSION = " ip version: ";
    /**
     * Milliseconds, passed to Thread.sleep at the end of every loop pass.
     */
    private final byte SELECTOR_SPIN_TIMEOUT = 5;

    public final SessionManager sessionManager;

    /**
     * Checked once per loop pass, after closed sessions are removed, so the loop stops at its next
     * pass rather than at once.
     */
    private volatile boolean shutdown = false;

    private VpnWatchdog mWatchdog;
    /**
     * Set by triggerHeartbeats from another thread and consumed by the loop, so each trigger
     * yields at most one heartbeat.
     */
    private final AtomicBoolean mNotifyWatchdogSelector = new AtomicBoolean();


    /**
     * Filled by transmitData from other threads and drained only by the loop. With no capacity
     * given it has no practical bound, so add does not fail for being full.
     */
    public final Queue<Packet> dataToBeTransmitted = new LinkedBlockingQueue<Packet>();


    public SocketNIODataService(final SessionManager sessionManager)
    {
        this.sessionManager = sessionManager;
        socketData.registerDataTransmitterSubscriber(this);


    }

    @Override
    public void run()
    {

        try
        {
            Log.d(TAG, "SocketDataService starting in background...");
            // setWatchdog must be called before the thread starts; otherwise this throws, the
            // exception is logged and the loop never runs.
            mWatchdog.addHeartbeatSource(this);
            runTask();
        }
        catch (Exception e)
        {
            CrashlyticsUtil.getInstance().e(TAG, "Exception", e);
        }
        finally
        {
            // Guarded on its own so a failure while unregistering is logged and not thrown out of
            // run.
            try {
                mWatchdog.removeHeartbeatSource(this);
            } catch (Exception e) {
                CrashlyticsUtil.getInstance().e(TAG, "Exception", e);
            }
        }

    }

    /**
     * Only sets the flag for the loop; the loop itself returns on its next pass.
     */
    public void shutdown() throws Exception
    {
        shutdown = true;
        sessionManager.shutdown();
        socketData.unregisterDataTransmitterSubscriber(this);
    }

    /**
     * <p>Check queue and magical spin</p>
     */
    private void runTask() throws Exception
    {

        // Belongs to this thread; its StringBuilder is reused for every log message and cleared
        // before each use.
        ThreadSession threadSession = ThreadCache.getInstance().getThreadSession();

        while (true)
        {
            sessionManager.removeClosedSessions();

            if (shutdown)
            {
                Log.e(TAG, "DataService stopped");
                return;
            }
            // getAndSet clears the flag in one step, so a trigger arriving after this point stays
            // pending for the next pass.
            if (mNotifyWatchdogSelector.getAndSet(false))
            {
                mWatchdog.notifyHeartbeat(VpnWatchdog.HeartbeatType.NIO_DATA_SERVICE);
            }

            Packet packet;
            // Non-blocking. An empty queue still goes on to select and the pause below.
            packet = dataToBeTransmitted.poll();

            if(packet != null)
            {
                final byte[] data = packet.getBuffer();
                if (data == null)
                {
                    Log.e(TAG, "Exception", new Exception());
                }
                else
                {
                    try
                    {
                        final int length = packet.length;
                        final byte ipVersion = packetUtil.getIpVersion(data);
                        final IPHandler handler = genericPacketFactory.getHandler(ipVersion);
                        final IPHeader ipHeader = handler.createHeaderIfNeeded(ipVersion, data, length);

                        final long sessionKey = sessionTrackerUtil.getSessionKey(handler, ipHeader, data, length);
                        Session session = sessionManager.getSessionByKey(sessionKey, TAG_GET_SESSION_BY_KEY);

                        byte protocol;

                        // A key of -1 means the packet cannot be tied to a session; it is only
                        // logged as skipped.
                        if ((sessionKey != -1))
                        {
                            if (session == null)
                            {
                                session = sessionManager.createSession(handler, ipHeader, data, length, threadSession);
                            }
                            sessionManager.selectorManager.wakeup();
                            sessionManager.selectorManager.prepareSessionForWrite(session, data, length, threadSession);
                            // marker value for a packet that belongs to a tracked session
                            protocol = -128;
                        }
                        else
                        {
                            protocol = handler.getProtocol(ipVersion, data, ipHeader);

                            final StringBuilder stringBuilder = threadSession.stringBuilder;

                            stringBuilder.delete(0, stringBuilder.length());
                            Log.d(TAG, stringBuilder.append(PREPARE_SESSION_FOR_WRITE_SKIP_INVALID_PACKET).append(protocol).append(IP_VERSION).append(ipVersion).toString());
                        }

                        // Tracked packets carry the marker protocol, so only untracked packets
                        // reach the ICMP test. Untracked ICMP packets are dropped without a log
                        // line.
                        if (session != null)
                        {
                            session.handlePacket(packet, threadSession);
                        }
                        else if(!genericPacketFactory.isICMP(protocol))
                        {
                            final String sessionName = sessionTrackerUtil.getSessionName(sessionKey, sessionTrackerUtil.getName(handler, ipHeader, data, length));
                            final StringBuilder stringBuilder = threadSession.stringBuilder;
                            stringBuilder.delete(0, stringBuilder.length());
                            Log.d(TAG, stringBuilder.append(UNABLE_TO_HANDLE_PACKET).append(sessionName).toString());
                        }
                    }
                    catch (PacketHeaderException e)
                    {
                        Log.e(TAG, "PacketHeaderException", e);
                    }
                }
            }

            try
            {
                // Any failure here restarts the loop and skips the pause below. IOException also
                // waits 100 ms first.
                sessionManager.selectorManager.select();
                sessionManager.selectorManager.runTask(sessionManager, threadSession);
            }
            catch (IOException e)
            {
                Log.e(TAG, "IOException", e);
                try
                {
                    Thread.sleep(100L);
                }
                catch (InterruptedException ie)
                {
                    Log.e(TAG, "InterruptedException", ie);
                }
                continue;
            }
            catch (CancelledKeyException e)
            {
                Log.e(TAG, "CancelledKeyException", e);
                continue;
            }
            catch (Exception e)
            {
                Log.e(TAG, "Exception", e);
                continue;
            }

            // Pause before the next pass only while no packet is queued, so an idle loop does not
            // spin and a backlog is drained without waiting.
            if (dataToBeTransmitted.isEmpty())
            {
                try
                {
                    Thread.sleep(SELECTOR_SPIN_TIMEOUT);
                }
                catch (InterruptedException e)
                {
                    Log.e(TAG, "Exception", e);
                }
            }
        }
    }

    @Override
    public void transmitData(final Packet packet, final int uid, final ThreadSession threadSession)
    {
        try
        {
            dataToBeTransmitted.add(packet);
        }
        catch (IllegalStateException e)
        {
            Log.e(TAG, "InterruptedException", e);
        }
        catch (NullPointerException e)
        {
            CrashlyticsUtil.getInstance().e(TAG, "NullPointerException", e);
        }
        catch (Exception e)
        {
            CrashlyticsUtil.getInstance().e(TAG, "Exception", e);
        }
    }

    @Override
    public void triggerHeartbeats() {
        // The flag is set before the wakeup so the woken loop already sees it.
        mNotifyWatchdogSelector.set(true);
        sessionManager.selectorManager.wakeup();
    }

    @Override
    public void clearTriggeredHeartbeats() {
        // Drops a pending trigger, so no heartbeat is sent for it.
        mNotifyWatchdogSelector.set(false);
    }

    @Override
    public Set<VpnWatchdog.HeartbeatType> getSupportedHeartbeats() {
        // Returns the shared set itself, not a copy.
        return SUPPORTED_HEARTBEATS;
    }

    public void setWatchdog(VpnWatchdog watchdog) {
        mWatchdog = watchdog;
    }
}
