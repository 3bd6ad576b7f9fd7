/*
 * Keeps the list of live TCP and UDP sessions for the local VPN. Sessions built by the
 * SelectorManager are added to one list, looked up by key or channel, swept out once closed and
 * idle, and handed back to the cache for their type. Every access to that list goes through
 * sessionArrayListLock. The proxy address, which decides per-session stream filtering, is guarded
 * separately by mProxyAddressLock. A listener registered with the NetworkStateController pushes
 * proxy address changes into the live sessions, and shutdown stops the selector, unregisters that
 * listener and then closes each session's key and channel.
 */
package com.att.arotcpcollector.session;

import android.util.Log;

import androidx.annotation.Nullable;

import com.att.arotcpcollector.session.tcp.PeerTcpSessionManagerUtil;
import com.att.arotcpcollector.session.tcp.TcpSession;
import com.att.arotcpcollector.session.tcp.TcpSessionCache;
import com.att.arotcpcollector.session.tcp.state.TcpStateCloseWait;
import com.att.arotcpcollector.session.tcp.state.TcpStateClosed;
import com.att.arotcpcollector.session.tcp.state.TcpStateFinWait1;
import com.att.arotcpcollector.session.tcp.state.TcpStateLastAck;
import com.att.arotcpcollector.session.udp.UdpSessionCache;
import com.solderia.att.arocollector.ip.IPHandler;
import com.solderia.att.arocollector.ip.IPHeader;
import com.solderia.att.arocollector.session.SessionUtil;
import com.galvotec.att.arocollector.util.PacketUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.Channel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import nielsen.metersdk.localvpn.AddressConstants;
import nielsen.metersdk.localvpn.net.NetworkState;
import nielsen.metersdk.localvpn.net.NetworkStateChangeListener;
import nielsen.metersdk.localvpn.net.NetworkStateController;
import nielsen.metersdk.localvpn.session.SessionBase;
import nielsen.metersdk.localvpn.session.stream.SessionStreamBase;
import nielsen.metersdk.localvpn.util.CommonSeps;
import nielsen.metersdk.localvpn.util.ThreadCache;

/**
 * SessionManager is responsible for creating and managing the TCP / UDP sessions. Sessions are
 * created through the SelectorManager and tracked in a single list until they are closed.
 */
public class SessionManager
{
    public static final boolean DEBUG = SessionBase.DEBUG;

    private static final String TAG = "ARO:SessionManager";
    private final PacketUtil packetUtil = PacketUtil.getInstance();
    private final SessionUtil sessionUtil = SessionUtil.getInstance();
    private final TcpSessionCache tcpSessionCache = TcpSessionCache.getInstance();
    private final UdpSessionCache udpSessionCache = UdpSessionCache.getInstance();
    private final CommonSeps commonSeps = CommonSeps.getInstance();
    private final PeerTcpSessionManagerUtil peerTcpSessionManagerUtil =
            PeerTcpSessionManagerUtil.getInstance();
    private final String PEER_SESSIONS = "Peer Sessions: ";
    private final String CONNECTED = " is connected peer session with";

    /**
     * Chosen once by the factory: a logging helper when SessionBase.DEBUG is set, otherwise a
     * helper whose methods do nothing.
     */
    private final SessionManagerDebugHelperBase sessionManagerDebugHelper =
            SessionManagerDebugHelperFactory.getInstance().get();

    private final NetworkStateChangeListener networkStateChangeListener =
            new SessionManagerNetworkStateChangeListener();
    /**
     * Kept only so shutdown can unregister the listener; it stays null until
     * setNetworkStateController gets a non-null controller.
     */
    private NetworkStateController mNetworkStateController;
    public final SelectorManager selectorManager;

    // All sessions managed by this session manager, guarded by sessionArrayListLock
    private final Object sessionArrayListLock = new Object();

    private final ArrayList<Session> sessionArrayList = new ArrayList<>();

    private final Object mProxyAddressLock = new Object();
    /**
     * Starts at the default address and is replaced on each proxy address change; read and written
     * only under mProxyAddressLock.
     */
    private InetAddress mProxyAddress = AddressConstants.getInstance().DEFAULT_INET_ADDRESS;

    public SessionManager(ThreadPoolExecutor threadPoolExecutor) throws IOException
    {
        // Building the selector can throw IOException, which the constructor passes on to the
        // caller.
        selectorManager = new SelectorManager(threadPoolExecutor);
    }

    @Nullable
    public Session createSession(IPHandler ipHandler, IPHeader ipHeader, byte[] readBuf,
            int index, ThreadCache.ThreadSession threadSession)
    {
        // Passes this manager in so the selector can tie the session to it; a null result is
        // returned as is and nothing is tracked.
        final Session session = selectorManager.createSession(ipHandler, ipHeader, this, readBuf,
                index, threadSession);

        if (session != null)
        {
            synchronized (sessionArrayListLock)
            {
                // Only sessions added here are seen by the lookups, the idle sweep, the peer
                // checks and shutdown.
                sessionArrayList.add(session);
            }

            sessionManagerDebugHelper.createSession(TAG, session);
        }

        return session;
    }

    @Nullable
    public <T extends Session> T getSessionByKey(long sessionKey, String key)
    {
        // The scan does not stop at the first match, so if several sessions share a key the last
        // one in list order is returned. The cast to T is unchecked, so asking for the wrong
        // subclass fails with ClassCastException where the result is assigned.
        Session found = null;

        // A session key of -1 means the key is not set
        if (sessionKey != -1L)
        {
            synchronized (sessionArrayListLock)
            {
                Session session;
                int i;
                final int total = sessionArrayList.size();

                for (i = 0; i < total; i++)
                {
                    session = sessionArrayList.get(i);

                    if (sessionKey == session.getSessionKey())
                    {
                        found = session;
                    }
                }
            }
        }

        return (T) found;
    }

    public void enableSessionFilteringIfNeeded(Session session)
    {
        synchronized (mProxyAddressLock)
        {
            final InetAddress destIp = session.getDestIp();

            session.setStreamFilteringEnabled(packetUtil.isSiteLocalAddress(destIp) ?
                    packetUtil.isSame(destIp, mProxyAddress) : true);
        }
    }

    public Session getSessionByChannel(SelectableChannel selectableChannel)
    {
        synchronized (sessionArrayListLock)
        {
            Session session;
            int i;
            final int total = sessionArrayList.size();

            for (i = 0; i < total; i++)
            {
                session = sessionArrayList.get(i);

                // Compares references, so only the exact channel object held by the session
                // matches.
                if (session.getChannel() == selectableChannel)
                {
                    return session;
                }
            }

            // If at this point there is no match on the selectable channel
            return null;
        }
    }

    private void closeSession(Session session) throws Exception
    {
        if (session == null)
        {
            return;
        }

        // The stream handler and threshold hooks are told first, before the selection key and
        // channel are torn down.
        SessionStreamBase.dataStreamHandlerInterface.closeSession(session);
        SessionStreamBase.applicationThresholdInterface.closeSession(session);

        final SelectionKey selectionkey = session.getSelectionkey();
        if (selectionkey != null)
        {
            // Cancelling the key stops the selector from reporting further readiness for this
            // channel.
            selectionkey.cancel();
        }

        final Channel channel = session.getChannel();

        // Any channel that is still open is closed, whether or not it is connected.
        if ((channel != null) && channel.isOpen())
        {
            try
            {
                channel.close();
            }
            catch (IOException e)
            {
                // A failing close is only logged, so the debug hook after it still runs.
                Log.e(TAG, "IOException" +
                        session.getSessionName(), e);
            }
        }

        sessionManagerDebugHelper.close(TAG, session);
    }

    public void shutdown() throws Exception
    {
        // Order is selector first, then the listener, then each session's key and channel.
        selectorManager.shutdown();

        if (mNetworkStateController != null)
        {
            mNetworkStateController.removeChangeListener(networkStateChangeListener);
            // Cleared so a later shutdown skips unregistering.
            mNetworkStateController = null;
        }

        closeAllSessions();
    }

    private void closeAllSessions() throws Exception
    {
        sessionManagerDebugHelper.closeAllSessions(TAG, sessionArrayList);

        synchronized (sessionArrayListLock)
        {
            final int total = sessionArrayList.size();
            int i;
            Session session;
            for (i = 0; i < total; i++)
            {
                session = sessionArrayList.get(i);

                // Closes each session in list order; an exception thrown by a close hook ends the
                // loop and propagates out of shutdown.
                closeSession(session);
            }
        }
    }

    public void setNetworkStateController(NetworkStateController networkStateController)
    {
        // A null controller is ignored, leaving any earlier controller and listener in place.
        if (networkStateController != null)
        {
            mNetworkStateController = networkStateController;
            mNetworkStateController.addChangeListener(networkStateChangeListener);
        }
    }

    /**
     * Works in two phases. Under the lock, it runs every session's state timeout check and
     * collects into the caller's closedList each session that is old enough, idle, closed and has
     * no running worker. It then removes each collected session from the list, logs it and
     * releases it to its type's cache. closedList is scratch space supplied by the caller and is
     * emptied on exit.
     */
    public void removeClosedSessions(ArrayList<Session> closedList)
    {
        Session session;
        final long timeNow = System.currentTimeMillis();
        long elapsed;
        int i;
        int total;

        synchronized (sessionArrayListLock)
        {
            total = sessionArrayList.size();

            sessionManagerDebugHelper.removeClosedSessions(TAG, total);

            for (i = 0; i < total; i++)
            {
                session = sessionArrayList.get(i);

                // Check to see if any session has timed out waiting for app responses
                session.checkStateTimeout();

                // Only remove sessions older than 2 minutes and idle for more than 30 seconds
                elapsed = timeNow - session.creationTime;
                // A session created 150 s ago and last touched 40 s ago passes both checks (150000
                // > 120000, 40000 > 30000). A session created 100 s ago is kept however long it
                // has been idle.
                if (elapsed > 120000L)
                {
                    elapsed = timeNow - session.getLastAccessed();
                    if (elapsed > 30000L)
                    {
                        // Both must hold: the connection is closed and no worker is still running
                        // on the session.
                        if (session.isConnectionClosed() && (!session.anyWorkerRunning()))
                        {
                            closedList.add(session);
                        }
                    }
                }
            }
        }

        total = closedList.size();

        // Remove all of the dead (closed) sessions
        for (i = 0; i < total; i++)
        {
            session = closedList.get(i);

            // The lock is taken for each removal rather than across the loop, so other threads can
            // use the list between removals.
            synchronized (sessionArrayListLock)
            {
                sessionArrayList.remove(session);
            }

            sessionManagerDebugHelper.logSession(TAG, session, sessionManagerDebugHelper.REMOVE_CLOSED_SESSION);

            // Release the session back to the cache of its type
            if (session.getType() == "ARO:TcpSession")
            {
                // Only sessions typed ARO:TcpSession or ARO:UdpSession are released to a cache;
                // any other type is only removed from the list.
                tcpSessionCache.release(session);
            }
            else if (session.getType() == "ARO:UdpSession")
            {
                udpSessionCache.release(session);
            }
        }
        // Leaves the caller's list empty for the next sweep.
        closedList.clear();
    }

    public void logAllSessions() throws Exception
    {
        Session session;
        int i;
        final int total;

        sessionManagerDebugHelper.logCaches(0);
        sessionManagerDebugHelper.logAllSessions(TAG, sessionArrayList);

        synchronized (sessionArrayListLock)
        {
            total = sessionArrayList.size();

            // Two passes so that all TCP sessions are logged before all UDP sessions.
            for (i = 0; i < total; i++) {
                session = sessionArrayList.get(i);
                if (session.getType() == "ARO:TcpSession") {
                    sessionManagerDebugHelper.logSession(TAG, session, sessionManagerDebugHelper.LOG_ALL_SESSIONS);
                }
            }
            for (i = 0; i < total; i++)
            {
                session = sessionArrayList.get(i);
                if (session.getType() == "ARO:UdpSession") {
                    sessionManagerDebugHelper.logSession(TAG, session, sessionManagerDebugHelper.LOG_ALL_SESSIONS);
                }
            }
        }
    }

    /**
     * Returns true as soon as another connected session has the same destination network key and
     * protocol. The given session itself is skipped, so a session with no peers yields false.
     */
    public boolean isMoreThanOneSessionWithDestinationX(TcpSession mTcpSession)
    {
        synchronized (sessionArrayListLock)
        {
            final int total = sessionArrayList.size();
            Session session;
            int i;

            for (i = 0; i < total; i++)
            {
                session = sessionArrayList.get(i);

                // Check to ensure that the packet is not for the same session
                if (mTcpSession == session)
                {
                    continue;
                }

                // Use the 4 byte comparison for the network part
                if (mTcpSession.sessionKeyWithDestinationNetworkPart !=
                        session.sessionKeyWithDestinationNetworkPart)
                {
                    continue;
                }

                // Make sure the protocols are matching
                if (mTcpSession.getProtocol() != session.getProtocol())
                {
                    continue;
                }

                // A matching peer that is not connected does not count.
                if (session.isConnected())
                {
                    return true;
                }
            }
        }


        return false;
    }

    /**
     * Counts the peer sessions sharing the destination network part of this session, finds the
     * earliest creation time among them and logs them, then lets the PeerTcpSessionManagerUtil
     * decide whether reading on this session conflicts with a peer session.
     *
     * @param mTcpSession the session to check
     * @return the result of PeerTcpSessionManagerUtil.hasPeerSessionWithReadConflict, or false if
     * the address has no peer issues
     */
    public boolean hasPeerSessionWithReadConflict(TcpSession mTcpSession)
    {
        // Make sure we even have peer issues with this mTcpSession at all
        if (!peerTcpSessionManagerUtil.isAddressWithPeerIssues(mTcpSession))
        {
            return false;
        }

        // Starts at 1 for mTcpSession itself. Every other session with the same network key adds
        // one before the protocol, connection and state checks, so two connected peers plus one
        // closed peer give 4.
        int peerSessionTotal = 1;
        // Stays at Long.MAX_VALUE if no session shares the network key.
        long startTimeSelected = Long.MAX_VALUE;

        final long timeNow = System.currentTimeMillis();

        // Reuses the calling thread's shared builder; whatever it held is cleared just below.
        final StringBuilder stringBuilder = ThreadCache.getInstance().getThreadSession().stringBuilder;

        // Delete the existing content of the StringBuilder
        stringBuilder.delete(0, stringBuilder.length());

        stringBuilder.append(PEER_SESSIONS);

        synchronized (sessionArrayListLock)
        {
            final int total = sessionArrayList.size();
            Session session;
            int i;

            for (i = 0; i < total; i++)
            {
                session = sessionArrayList.get(i);

                // Check to ensure that the packet is not for the same session
                if (session == mTcpSession)
                {
                    continue;
                }

                // Use the 4 byte comparison for the network part
                if (session.sessionKeyWithDestinationNetworkPart !=
                        mTcpSession.sessionKeyWithDestinationNetworkPart)
                {
                    continue;
                }

                // At this point we have another mTcpSession with the same targeted network
                peerSessionTotal++;

                //Append any TcpSessions to the log...
                stringBuilder.append(session);
                stringBuilder.append(",");

                // Find the mTcpSession that has the lowest startTime (create time)
                if (session.creationTime < startTimeSelected)
                {
                    // Tracks the earliest creation time among all same-network peers, whatever
                    // their protocol or state.
                    startTimeSelected = session.creationTime;
                }

                // Make sure the protocols are matching
                if (mTcpSession.getProtocol() != session.getProtocol())
                {
                    continue;
                }

                if (!session.isConnected())
                {
                    continue;
                }

                // Skip sessions that are waiting for close or are closed
                if ((session.getState() == TcpStateFinWait1.getInstance()) ||
                        (session.getState() == TcpStateLastAck.getInstance()) ||
                        (session.getState() == TcpStateClosed.getInstance()) ||
                        (session.getState() == TcpStateCloseWait.getInstance()))
                {
                    continue;
                }

                // Only same-protocol, connected peers that are not closing or closed are marked as
                // connected in the log text.
                stringBuilder.append(CONNECTED);
                stringBuilder.append(",");

                if (session.lastReadLen > 0)
                {
                    final TcpSession temp = (TcpSession) session;

                    if (!temp.hasReceivedLastSegment() || !temp.isAckAndNextTheSame)
                    {
                        session.getLastAccessed();
                    }
                }
            }
        }

        // PeerTcpSessionManagerUtil makes the decision from the peer count, the earliest creation
        // time, the current time and the log text built above.
        return peerTcpSessionManagerUtil.hasPeerSessionWithReadConflict(mTcpSession,
                peerSessionTotal, startTimeSelected, timeNow, stringBuilder);
    }

    /**
     * Only proxy address changes are acted on; the other network callbacks do nothing.
     */
    private class SessionManagerNetworkStateChangeListener implements NetworkStateChangeListener
    {
        private final String ON_PROXY_ADDRESS_CHANGE = "onProxyAddressChange - address: ";

        @Override
        public void onNetworkChanged(NetworkState networkState)
        {

        }

        @Override
        public void onProxyHostChange(String host)
        {

        }

        @Override
        public void onProxyAddressChange(InetAddress address)
        {
            synchronized (mProxyAddressLock)
            {
                // Stored first, so sessions checked later through enableSessionFilteringIfNeeded
                // use the new address.
                mProxyAddress = address;
            }

            Log.d(TAG, ON_PROXY_ADDRESS_CHANGE + address);

            synchronized (sessionArrayListLock)
            {
                final int total = sessionArrayList.size();
                Session session;
                int i;
                InetAddress destIp;

                for (i = 0; i < total; i++)
                {
                    session = sessionArrayList.get(i);
                    destIp = session.getDestIp();

                    // Only site-local destinations are re-evaluated; the rest keep their setting,
                    // which enableSessionFilteringIfNeeded always turns on.
                    if (packetUtil.isSiteLocalAddress(destIp))
                    {
                        session.setStreamFilteringEnabled(packetUtil.isSame(destIp, address));
                    }
                }
            }
        }

        @Override
        public void onNetworkAvailable()
        {

        }

        @Override
        public void onIPvXEnabled(NetworkState networkState)
        {

        }
    }
}
