/*
 * Handles SYN_RCVD, after the SYN-ACK has been sent. Once the session's unacknowledged send number
 * passes the SYN-ACK sequence recorded by LISTEN, the session moves to ESTABLISHED. A close
 * requested here goes through FIN_WAIT_1, and a session that lingers past 30 seconds is reset.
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

public class TcpStateSynRcvd extends TcpState {

    public final String TAG;

    private static final TcpStateSynRcvd instance = new TcpStateSynRcvd(TcpStateClosed.getInstance());
    private final long STATE_TIMEOUT = TimeUnit.SECONDS.toMillis(30);

    public static TcpStateSynRcvd getInstance() {
        return instance;
    }

    public TcpStateSynRcvd(TcpStateClosed closed) {
        super("SYN_RCVD", closed);
        TAG = "BRO:TcpStateSynRcvd";
    }

    @Override
    public int getIndex() {
        return 5;
    }

    @Override
    void onHandlePacket(TcpSession session, IPHeader ipHeader, TCPHeader tcpHeader) {
        // With a recorded SYN-ACK sequence of 5000, a sendUnack of 5001 means the SYN-ACK was
        // acknowledged. At 5000 it was not, and the packet is otherwise ignored.
        if (session.getSendUnack() > session.getSynAckNumber()) {
            moveToState(session, TcpStateEstablished.getInstance());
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
    public void closeConnection(TcpSession session) {
        // Closing before ESTABLISHED still starts the close at FIN_WAIT_1.
        triggerConnectionClose(session, TcpStateFinWait1.getInstance());
    }

    @Override
    public String getId(TcpSession session){
        return session.getTcpSynRcvdId();
    }

    @Override
    protected boolean isStateTimeoutCheck(TcpSession session){
        // True once more than 30000 ms have passed since the session entered SYN_RCVD, and only
        // when timeouts are enabled.
        boolean isCheck = isStateTimeoutEnabled() && session.mEnterStateTime[getIndex()] + getStateTimeout() < System.currentTimeMillis();
        if (DebugHelper.DEBUG) {
            // In debug builds, firstTime limits this log line to the first expired check for each
            // session.
            if (!session.firstTime[getIndex()] && isStateTimeoutEnabled() && session.mEnterStateTime[getIndex()] + getStateTimeout() < System.currentTimeMillis()) {
                // TODO IS setting this flag to true right here is the right approach?
                session.firstTime[getIndex()] = true;
                // The builder is shared per thread, so it is cleared before it is reused.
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
