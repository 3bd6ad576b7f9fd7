/*
 * Keeps the list of live VPN sessions that SelectorManager creates, answers lookups by key or by
 * channel, and sweeps or closes sessions. createSession hands construction to SelectorManager and
 * records the result; removeClosedSessions is the periodic sweep that drops old, idle, closed
 * sessions and returns them to the TCP or UDP cache; shutdown stops the selector, detaches from
 * the network controller and closes the remaining sessions. The session list is shared by all
 * these paths and guarded by sessionArrayListLock, while the proxy address has its own lock and
 * decides whether a session's stream filtering is on. Once setNetworkStateController registers the
 * inner listener, a proxy address change updates that address and re-evaluates filtering for
 * listed sessions with site-local destinations.
 */
package com.valrelor.arotcpcollector.session;

import android.util.Log;

import androidx.annotation.Nullable;

import com.valrelor.arotcpcollector.DebugHelper;
import com.valrelor.arotcpcollector.session.tcp.TcpSession;
import com.valrelor.arotcpcollector.session.tcp.TcpSessionCache;
import com.valrelor.arotcpcollector.session.udp.UdpSession;
import com.valrelor.arotcpcollector.session.udp.UdpSessionCache;
import com.galvotec.att.arocollector.util.PacketUtil;
import com.solderia.att.arocollector.ip.IPHandler;
import com.solderia.att.arocollector.ip.IPHeader;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.Channel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;

import nielsen.metersdk.localvpn.AddressConstants;
import nielsen.metersdk.localvpn.net.NetworkState;
import nielsen.metersdk.localvpn.net.NetworkStateChangeListener;
import nielsen.metersdk.localvpn.net.NetworkStateController;
import nielsen.metersdk.localvpn.session.stream.SessionStreamBase;
import nielsen.metersdk.localvpn.util.ExceptionUtil;
import nielsen.metersdk.localvpn.util.ThreadCache;

public class SessionManager {
    private static final String TAG = "BRO:SessionManager";
    private final SessionStrings sessionStrings;
    private final PacketUtil packetUtil;
    private final SessionTrackerUtil sessionTrackerUtil;
    private final TcpSessionCache tcpSessionCache;
    private final UdpSessionCache udpSessionCache;
    private final String REMOVE_CLOSED_SESSION_TOTAL;
    private final String REMOVE_CLOSED_SESSION;
    private final String CREATE_SESSION;

    public final SelectorManager selectorManager;
    private final NetworkStateChangeListener networkStateChangeListener;
    /**
     * Holds every session recorded by createSession; all reads and writes of it here go through
     * sessionArrayListLock, and lookups are linear scans.
     */
    private final ArrayList<Session> sessionArrayList;
    private final Object sessionArrayListLock;
    /**
     * Guards mProxyAddress, which the network listener writes and enableSessionFilteringIfNeeded
     * reads.
     */
    private final Object mProxyAddressLock;
    private NetworkStateController mNetworkStateController;
    /**
     * Starts at the default address from AddressConstants until the first proxy change arrives.
     */
    private InetAddress mProxyAddress;
    private int lastSessionTotal;

    public SessionManager(ThreadPoolExecutor bgNetworkThreadPool) throws IOException {

        this.sessionStrings = SessionStrings.getInstance();
        this.packetUtil = PacketUtil.getInstance();
        this.sessionTrackerUtil = SessionTrackerUtil.getInstance();
        this.tcpSessionCache = TcpSessionCache.getInstance();
        this.udpSessionCache = UdpSessionCache.getInstance();
        this.REMOVE_CLOSED_SESSION_TOTAL = "removeClosedSessions - current total: ";
        this.REMOVE_CLOSED_SESSION = "removeClosedSessions - ARO:Session: ";
        this.CREATE_SESSION = "createSession - with key: ";
        this.networkStateChangeListener = new SessionManagerNetworkStateChangeListener ();
        this.sessionArrayListLock = new Object();
        this.sessionArrayList = new ArrayList<>();
        this.mProxyAddressLock = new Object();
        this.mProxyAddress = AddressConstants.getInstance().DEFAULT_INET_ADDRESS;
        selectorManager = new SelectorManager(bgNetworkThreadPool);
    }

    @Nullable
    public Session createSession(IPHandler iPHandler, IPHeader ipHeader, byte[] data, int dataPosition, ThreadCache.ThreadSession threadSession) {
        // SelectorManager builds the session and its channel and gets this manager as a back
        // reference; when it returns null nothing is recorded and null is passed back to the
        // caller.
        Session newSession
                = selectorManager.createSession(iPHandler, ipHeader, this, data, dataPosition, threadSession);

        if (newSession != null) {
            // Added under the list lock so lookups and the sweep on other threads see a consistent
            // list.
            synchronized (sessionArrayListLock) {
                sessionArrayList.add(newSession);
            }

            if (DebugHelper.DEBUG) {
                Log.d(TAG, CREATE_SESSION + newSession.getSessionKey());
            }
        }
        return newSession;
    }

    @Nullable
    public <T extends Session> T getSessionByKey(long key, String requestTypeString) {
        Objects.requireNonNull(sessionTrackerUtil);
        Session session = null;

        // A key of -1 means no session and returns null without taking the lock.
        if (key != -1) {
            synchronized (sessionArrayListLock) {
                final int LENGTH = sessionArrayList.size();

                // The scan does not stop at a match, so if two sessions share a key the one later
                // in the list is returned.
                for (int i = 0; i < LENGTH; ++i) {
                    Session currentSession = sessionArrayList.get(i);
                    if (key == currentSession.getSessionKey()) {
                        session = currentSession;
                    }
                }
            }
        }

        return (T) session;
    }

    /**
     * A session to a non-site-local destination always gets filtering on; a site-local destination
     * gets it only when packetUtil.isSame matches it with the current proxy address. For example,
     * with the proxy at address P, a site-local session to P is filtered and one to any other
     * site-local address is not.
     */
    public void enableSessionFilteringIfNeeded(Session session) {
        // Holding the proxy lock keeps mProxyAddress from changing between the read and the flag
        // update.
        synchronized (mProxyAddressLock) {
            InetAddress destIp = session.getDestIp();
            boolean isDestLocal = packetUtil.isSiteLocalAddress(destIp);
            boolean streamFilteringEnabled = isDestLocal
                    ? packetUtil.isSame(destIp, mProxyAddress)
                    : true;
            session.setStreamFilteringEnabled(streamFilteringEnabled);
        }
    }

    /**
     * Matches by reference identity of the channel and stops at the first hit; returns null when
     * no listed session owns the channel.
     */
    public Session getSessionByChannel(SelectableChannel selectableChannel) {
        Session aroSession = null;
        synchronized (sessionArrayListLock) {
            final int LENGTH = sessionArrayList.size();
            for (int i = 0; i < LENGTH; ++i) {
                Session currentSession = sessionArrayList.get(i);
                if (currentSession.getChannel() == selectableChannel) {
                    aroSession = currentSession;
                    break;
                }
            }
        }

        return aroSession;
    }

    /**
     * Tears down one session: notifies the two static stream hooks, cancels its selector
     * registration, then closes its channel. It leaves the session in sessionArrayList; removal
     * happens only in removeClosedSessions.
     */
    private void closeSession(Session session) throws Exception {
        if (session == null) {
            return;
        }

        SessionStreamBase.dataStreamHandlerInterface.closeSession(session);
        SessionStreamBase.applicationThresholdInterface.closeSession(session);

        SelectionKey selectionKey = session.getSelectionkey();
        if (selectionKey != null) {
            // Cancelling the key takes the channel out of the selector's interest set before the
            // channel itself is closed.
            selectionKey.cancel();
        }
        Channel channel = session.getChannel();
        // Any channel the session holds is closed here, connected or not.
        if (channel != null) {
            // Only IOException from close is caught and logged; exceptions from the hooks
            // propagate to the caller.
            try {
                channel.close();
            } catch (IOException e) {
                Objects.requireNonNull(ExceptionUtil.getInstance());
                Log.e(TAG, "IOException" + session.getSessionName (), e);
            }
        }
    }

    /**
     * Order is selector first, then the listener is removed and the controller reference cleared,
     * then every listed session is closed.
     */
    public void shutdown() throws Exception {
        selectorManager.shutdown();

        if (mNetworkStateController != null) {
            mNetworkStateController.removeChangeListener(this.networkStateChangeListener);
            mNetworkStateController = null;
        }
        closeAllSessions();
    }

    /**
     * Closes each session while holding the list lock; the sessions stay in the list, and an
     * exception from closeSession ends the loop and is rethrown through shutdown.
     */
    private void closeAllSessions() throws Exception {
        if (DebugHelper.DEBUG) {
            Log.d(TAG, DebugHelper.getInstance ().CLOSE_ALL_SESSIONS_SIZE + sessionArrayList.size());
        }

        synchronized (sessionArrayListLock) {
            final int LENGTH = sessionArrayList.size();
            for (int i = 0; i < LENGTH; ++i) {
                Session currentSession = sessionArrayList.get(i);
                closeSession(currentSession);
            }
        }
    }

    /**
     * A null controller is ignored; otherwise the listener is registered, and shutdown later
     * removes it from this same controller.
     */
    public void setNetworkStateController(NetworkStateController networkStateController) {
        if (networkStateController != null) {
            mNetworkStateController = networkStateController;
            mNetworkStateController.addChangeListener(this.networkStateChangeListener);
        }
    }

    /**
     * A session is swept only when all hold: created more than 120 s ago, last accessed more than
     * 30 s ago, connection closed, and no worker running. For example at 1,000,000 ms the cut-offs
     * are 880,000 and 970,000, so a closed, idle session created at 800,000 and last used at
     * 960,000 is removed, while one last used at 975,000 is kept.
     */
    public void removeClosedSessions() {
        //Fist we loop through the SessionArrayList, and if the Session is closed, we add it
        // to a 'sessionsToCloseList'.

        //After the iteration, if the 'sessionsToCloseList' is not empty, we loop through
        // the 'sessionsToCloseList' and remove the closed Sessions from the SessionArrayList.
        long currentTime = System.currentTimeMillis();
        long mslTimeout = currentTime - 120000L;
        long mslAccessTimeout = currentTime - 30000L;
        ArrayList<Session> sessionsToCloseList = new ArrayList<Session>();

        StringBuilder logBuilder = ThreadCache.getInstance ().getThreadSession().stringBuilder;

        synchronized (sessionArrayListLock) {
            final int LENGTH = sessionArrayList.size();
            for (int i = 0; i < LENGTH; ++i) {
                Session currentSession = sessionArrayList.get(i);
                // Every listed session gets its state timeout checked during the scan, with the
                // list lock held, before the age tests run.
                currentSession.checkStateTimeout();
                long sessionCreationTime = currentSession.creationTime;

                if ((sessionCreationTime >= mslTimeout)) { // If connecting
                    continue;
                } else if ((currentSession.getLastAccessed() >= mslAccessTimeout)) { // If active
                    continue;
                } else if (!currentSession.isConnectionClosed()) { // If connected
                    continue;
                } else if (currentSession.workerRunning()) {
                    continue;
                }
                // Candidates are only collected here; the list is not modified while it is being
                // indexed up to LENGTH.
                sessionsToCloseList.add(currentSession);
            }
        }

        if (sessionsToCloseList.isEmpty()) {
            return;
        }

        final int LENGTH = sessionsToCloseList.size();

        for (int index = 0; index < LENGTH; ++index) {
            Session closedSession = sessionsToCloseList.get(index);

            // Each removal takes the lock on its own, so other threads can use the list between
            // removals, and the cache release runs outside the lock.
            synchronized (sessionArrayListLock) {
                sessionArrayList.remove(closedSession);
            }

            // Sessions go back to the cache that matches their type tag; a type matching neither
            // tag is only dropped from the list.
            if (TcpSession.TAG.equals(closedSession.getType())) {
                tcpSessionCache.release(closedSession);
            } else if (closedSession.getType() == UdpSession.TAG) {
                udpSessionCache.release(closedSession);
            }
        }
    }
    /**
     * Acts only on proxy address changes; the other callbacks do nothing.
     */
    private class SessionManagerNetworkStateChangeListener implements NetworkStateChangeListener {
        private final String ON_PROXY_ADDRESS_CHANGE;

        private SessionManagerNetworkStateChangeListener() {

            this.ON_PROXY_ADDRESS_CHANGE = "onProxyAddressChange - address: ";
        }

        @Override
        public void onNetworkAvailable() {
        }

        @Override
        public void onNetworkChanged(NetworkState networkState) {

        }

        @Override
        public void onProxyAddressChange(InetAddress inetAddress) {
            // The new address is stored first so that sessions passed to
            // enableSessionFilteringIfNeeded afterwards use it; this lock is released before the
            // list lock is taken, so the two are never nested here.
            synchronized (mProxyAddressLock) {
                mProxyAddress = inetAddress;
            }

            Log.d(TAG, this.ON_PROXY_ADDRESS_CHANGE + inetAddress);

            // Only sessions with a site-local destination are updated; others keep the flag they
            // already have.
            synchronized (sessionArrayListLock) {
                final int LENGTH = sessionArrayList.size();
                for (int i = 0; i < LENGTH; ++i) {
                    Session session = sessionArrayList.get(i);
                    InetAddress destIp = session.getDestIp();
                    boolean isDestLocal = packetUtil.isSiteLocalAddress(destIp);
                    if (isDestLocal) {
                        boolean streamFilteringEnabled = packetUtil.isSame(destIp, inetAddress);
                        session.setStreamFilteringEnabled(streamFilteringEnabled);
                    }
                }
            }
        }

        @Override
        public void onProxyHostChange(String s) {

        }

        @Override
        public void onIPvXEnabled(NetworkState networkState) {

        }
    }
}
