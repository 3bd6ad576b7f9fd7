/*
 * Base for the states of a per-session state machine, shared by session types through the SessionT
 * and HeaderT parameters. handlePacket is the entry point: it records the packet's headers on the
 * session and then either passes the packet to onHandlePacket or resets the connection, while the
 * per-state behavior comes from overriding the hooks. Transitions go through moveToState, which
 * swaps the session's current state under the session's state lock and stamps the entry time, and
 * closeConnection moves to the closed state given at construction. Timeouts count as disabled
 * unless getStateTimeout returns something other than -1.
 */
package com.valrelor.arotcpcollector.session;

import android.util.Log;

import com.valrelor.arotcpcollector.socket.SocketData;
import com.solderia.att.arocollector.ip.IPHeader;
import com.galvotec.att.arocollector.TransportHeader;

import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

import nielsen.metersdk.localvpn.util.CrashlyticsUtil;
import nielsen.metersdk.localvpn.util.ExceptionUtil;
import nielsen.metersdk.localvpn.util.ThreadCache;

public class SessionState <SessionT extends Session, HeaderT extends TransportHeader> {
    protected static final boolean DEBUG = false;

    protected final String mName;
    /**
     * The state closeConnection moves a session to; when it is null, moveToState skips the move.
     */
    protected final SessionState<SessionT, HeaderT> mClosed;
    private static String TAG ="BRO:SessionState";

    protected final SessionStateStrings sessionStateStrings;
    private final int INVALID_TIMEOUT = -1;
    protected final SocketData mSocketData;
    protected final ThreadCache threadCache = ThreadCache.getInstance ();

    /**
     * 15,000 ms; MSL_TIMEOUT_2 doubles it to 30,000 ms.
     */
    protected static final long MSL_TIMEOUT = 15 * 1_000;
    protected static final long MSL_TIMEOUT_2 = MSL_TIMEOUT * 2;
    public SessionState(String name, SessionState<SessionT, HeaderT> closed) {

        this.sessionStateStrings = SessionStateStrings.getInstance();
        this.mSocketData = SocketData.getInstance();
        this.mName = name;
        this.mClosed = closed;
    }

    /**
     * Always delegates to onStateTimeout without consulting isStateTimeoutEnabled, so any timeout
     * test lives in onStateTimeout.
     */
    public void checkStateTimeout(SessionT session) {
        onStateTimeout(session);
    }

    /**
     * -1 means no timeout; isStateTimeoutEnabled is true for any other value.
     */
    protected long getStateTimeout() {
        return INVALID_TIMEOUT;
    }

    protected boolean isStateTimeoutEnabled() {
        return getStateTimeout() != INVALID_TIMEOUT;
    }

    protected void exitState() {
    }
    /**
     * The entry time is stored at getIndex(), so a state entered here must return an index within
     * the bounds of the session's mEnterStateTime array.
     */
    protected void enterState(SessionT session) {
        session.mEnterStateTime[getIndex()] = System.currentTimeMillis();
    }

    /**
     * The transition is skipped without notice when the target is null, is this state, or another
     * thread holds the session's state lock, because tryLock does not wait.
     */
    protected void moveToState(SessionT session, SessionState state) {
        StringBuilder builder = threadCache.getThreadSession().stringBuilder;
        builder.delete(0, builder.length());
        ReentrantLock lock = session.getStateLock();

        if ((state == null)
                || (this == state)
                || (!lock.tryLock())) {
            return;
        }
        // exitState runs before the swap and enterState after it, all inside the lock so no other
        // transition on this session interleaves.
        try {
            exitState();
            session.setState(state);
            state.enterState(session); // needed to start the timer
        } finally {
            lock.unlock();
        }
    }

    public final void handlePacket(
            SessionT session,
            byte[] buffer,
            int datalen,
            IPHeader ipHeader,
            HeaderT transportHeader,
            ThreadCache.ThreadSession threadSession) {

        // Headers are stored before the check, so the session holds them even when the packet
        // leads to a reset.
        session.setLastHeaders(ipHeader, transportHeader, threadSession);

        // When the header's handler does not match the header, the packet is not processed and
        // resetConnection is called with this class's tag as the caller name.
        if (ipHeader.handler.isSame(ipHeader)) {
            onHandlePacket(session, buffer, datalen, ipHeader, transportHeader);
        } else {
            resetConnection(session, TAG);
        }
    }

    /**
     * The base handler only reports an error through CrashlyticsUtil; the packet is otherwise
     * ignored.
     */
    public void onHandlePacket(SessionT session, byte[] buffer, int datalen, IPHeader ipHeader, HeaderT transportHeader) {
        Objects.requireNonNull(ExceptionUtil.getInstance());
        CrashlyticsUtil.getInstance().e(TAG,"Not Implemented", new Exception());

    }

    protected void onStateTimeout(SessionT session) {
    }

    /**
     * The debug line is skipped when the session's state history is already ready to close; the
     * move to mClosed happens either way.
     */
    public void closeConnection(SessionT session) {
        if (!session.isStateHistoryReadyToClose()) {
            StringBuilder stringBuilder = ThreadCache.getInstance ().getThreadSession().stringBuilder;
            stringBuilder.delete(0, stringBuilder.length());
            Log.d(TAG, stringBuilder
                    .append(sessionStateStrings.CLOSED_CONNECTION)
                    .append(getId(session))
                    .toString());
        }

        moveToState(session, mClosed);
    }

    /**
     * The base version only reports an error through CrashlyticsUtil and leaves the session as it
     * is.
     */
    public void resetConnection(SessionT session, String callerFileName) {
        Objects.requireNonNull(ExceptionUtil.getInstance());
        CrashlyticsUtil.getInstance().e(TAG,"Not Implemented", new Exception());

    }

    /**
     * The base version reports an error and returns null.
     */
    public String getId(SessionT session) {
        Objects.requireNonNull(ExceptionUtil.getInstance());
        CrashlyticsUtil.getInstance().e(TAG,"Not Implemented", new Exception());

        return null;
    }

    /**
     * The base version reports an error and returns -1.
     */
    public int getIndex() {
        Objects.requireNonNull(ExceptionUtil.getInstance());
        CrashlyticsUtil.getInstance().e(TAG,"Not Implemented", new Exception());

        return INVALID_TIMEOUT;
    }

    public String getState() {
        return mName;
    }

    @Override
    public String toString() {
        return mName;
    }
}
