/*
 * Base for the per-session protocol states. Each state wraps one session and shares that session's
 * lock. handlePacket records the headers, then either passes the packet to the subclass's
 * onHandlePacket or calls resetConnection, depending on the source address. moveToState swaps
 * states and stamps the entry time, which checkStateTimeout compares against getStateTimeout.
 * Subclasses turn timeouts on by overriding getStateTimeout, and act on expiry in onStateTimeout.
 */
package com.bridevia.arotcpcollector.session;

import android.util.Log;

import com.bridevia.arotcpcollector.DebugHelper;
import com.bridevia.arotcpcollector.TransportHeader;
import com.bridevia.arotcpcollector.ip.IPv4Header;
import com.bridevia.arotcpcollector.socket.SocketData;

import java.util.concurrent.locks.ReentrantLock;

public abstract class SessionState<SessionT extends  Session, HeaderT extends TransportHeader> {
    private static String TAG = "CRO:SessionState";

    /**
     * Fifteen seconds, in milliseconds, for subclasses to use as a state timeout.
     */
    protected static final long MSL_TIMEOUT = 15 * 1000;
    /**
     * Sentinel returned by the default getStateTimeout; any other value enables timeout checks.
     */
    private static final int INVALID_TIMEOUT = -1;

    protected String mName;
    private String mId;
    protected SessionT mSession;
    private final ReentrantLock mStateLock;
    protected SocketData mSocketData = SocketData.getInstance();
    protected SessionManager mSessionManager = SessionManager.getInstance();
    private long mEnterStateTime;
    protected SessionState<SessionT, HeaderT> mClosed;

    public SessionState(String name, SessionT session, SessionState<SessionT, HeaderT> closedState) {
        mName = name;
        mSession = session;
        // The id is fixed at construction as the session's string plus the state name in brackets,
        // so session s in state closed gives s[closed].
        mId = mSession + "[" + mName + "]";
        mStateLock = mSession.getStateLock();
        mClosed = closedState;
    }


    public void checkStateTimeout() {
        // Fires only when strictly more than the timeout has passed since enterState: with a 5000
        // timeout entered at 1000, it fires once the clock passes 6000, and again on each later
        // check while the state stays the same.
        if (isStateTimeoutEnabled() && mEnterStateTime + getStateTimeout() < System.currentTimeMillis()) {
            onStateTimeout();
        }
    }

    protected void onStateTimeout() {
        if (DebugHelper.DEBUG) Log.d(TAG, getId() + " onStateTimeout() expired " + getStateTimeout());
    }

    public long getStateTimeout() {
        return INVALID_TIMEOUT;
    }

    private boolean isStateTimeoutEnabled() {
        return getStateTimeout() != INVALID_TIMEOUT;
    }


    @Override
    public String toString() {
        return mName;
    }


    protected void enterState() {
        if (DebugHelper.DEBUG) Log.d(TAG, getId() + " enterState()");
        mEnterStateTime = System.currentTimeMillis();
    }

    protected void exitState() {
    }


    /**
     * Changes session state
     *
     * @param newState new state the session should be forwarded to
     */
    protected void moveToState(SessionState newState) {
        if (DebugHelper.DEBUG) Log.d(TAG, getId() + " moveToState " + newState);
        if (null == newState || this == newState ) return;

        // tryLock does not wait: if another thread holds the session's state lock, the transition
        // is silently skipped. The old state exits before the new one is installed and stamped.
        if (mStateLock.tryLock()) {
            try {
                exitState();
                mSession.setState(newState);
                newState.enterState();
            } finally {
                mStateLock.unlock();
            }
        }
    }

    public final void handlePacket(byte[] buffer, IPv4Header ipHeader, HeaderT header) {
        mSession.setLastHeaders(ipHeader, header);
        // 167840257 is 10.1.10.1, the VPN interface address
        if (ipHeader.getSourceIP() == 167840257) {
            onHandlePacket(buffer, ipHeader, header);
        } else {
            if (DebugHelper.DEBUG) Log.d(TAG, mSession + " handlePacket() reset non-VPN connection");
            resetConnection();
        }
    }

    public abstract void onHandlePacket(byte[] buffer, IPv4Header ipHeader, HeaderT header);

    public abstract void resetConnection();

    public void closeConnection() {
        if (DebugHelper.DEBUG) Log.d(TAG, getId() + " closeConnection()");
        moveToState(mClosed);
    }

    public String getId() {
        return mId;
    }

    public String getState(){
        return TAG;
    }

}
