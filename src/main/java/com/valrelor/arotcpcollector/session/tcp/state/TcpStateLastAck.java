/*
 * Handles a TCP session in LAST_ACK, where our FIN has gone out and the session waits for the
 * client to acknowledge it before moving to the closed state. One shared instance serves every
 * session, so all per-session data, such as sequence numbers and state entry times, is read from
 * the TcpSession argument. If the acknowledgement does not arrive within 15 seconds, the timeout
 * check reports it and the connection is reset.
 */
package com.valrelor.arotcpcollector.session.tcp.state;

import android.util.Log;

import com.valrelor.arotcpcollector.DebugHelper;
import com.valrelor.arotcpcollector.session.tcp.TcpSession;
import com.solderia.att.arocollector.ip.IPHeader;
import com.galvotec.att.arocollector.tcp.TCPHeader;

import java.util.concurrent.TimeUnit;

import nielsen.metersdk.localvpn.util.CommonSeps;
import nielsen.metersdk.localvpn.util.ThreadCache;

public class TcpStateLastAck extends TcpState {

    private final String TAG;
    private static final TcpStateLastAck instance = new TcpStateLastAck(TcpStateClosed.getInstance());
    /**
     * 15000 ms, compared in isStateTimeoutCheck with the time the session entered this state.
     */
    private final long STATE_TIMEOUT = TimeUnit.SECONDS.toMillis(15);

    public static TcpStateLastAck getInstance() {
        return instance;
    }

    public TcpStateLastAck(TcpStateClosed closedState) {
        super("LAST_ACK", closedState);
        TAG = "BRO:TcpStateLastAck";
    }

    @Override
    public int getIndex() {
        // Indexes the session's per-state arrays mEnterStateTime and firstTime, so it must stay
        // distinct from the indices of the other states.
        return 4;
    }

    @Override
    public void onHandlePacket(TcpSession session, IPHeader ipHeader, TCPHeader tcpHeader) {
        // wait for ACK from client on this FIN-ACK, if client acks our FIN-ACK, move state to closed.
        if (session.getSendUnack() > session.getFinAckNumber()) {
            if (!session.isStateHistoryReadyToClose()) {
                // The builder is shared per thread, so it is emptied before each message.
                StringBuilder sb = ThreadCache.getInstance().getThreadSession().stringBuilder;
                sb.delete(0, sb.length());
                Log.d(TAG, sb.append(tcpStateStrings.ON_HANDLE_PACKET_)
                        .append(getId(session)).toString());
            }
            moveToState(session, mClosed);
        }
    }

    @Override
    public long getStateTimeout() {
        return STATE_TIMEOUT;
    }

    @Override
    public void onStateTimeoutResetConnection(TcpSession session) {
        resetConnection(session, TAG);
    }

    @Override
    public String getId(TcpSession session){
        return session.getTcpLaskAckId();
    }

    @Override
    protected boolean isStateTimeoutCheck(TcpSession session){
        // True once more than 15000 ms have passed since entering LAST_ACK, and only when timeouts
        // are enabled. For entry at t=0 it is false at t=15000 and true at t=15001.
        boolean isCheck = isStateTimeoutEnabled() && session.mEnterStateTime[getIndex()] + getStateTimeout() < System.currentTimeMillis();
        if (DebugHelper.DEBUG) {
            // In debug builds the firstTime flag limits this log line to the first expired check
            // for this session and state.
            if (!session.firstTime[getIndex()] && isStateTimeoutEnabled() && session.mEnterStateTime[getIndex()] + getStateTimeout() < System.currentTimeMillis()) {
                // TODO IS setting this flag to true right here is the right approach?
                session.firstTime[getIndex()] = true;
                StringBuilder sb = ThreadCache.getInstance().getThreadSession().stringBuilder;
                sb.delete(0, sb.length());
                Log.d(TAG, sb.append(tcpStateStrings.MSL_TIMEOUT_WAS_TO_SHORT)
                        .append(TAG).append(CommonSeps.getInstance().SPACE)
                        .append(sessionStateStrings.SESSION_STATE_NAME).append(getId(session)).toString());
            }
        }
        return isCheck;
    }
}
