/*
 * Handles TIME_WAIT, the last wait before a session is closed. Incoming packets are ignored, and
 * once 15 seconds have passed, the timeout path closes the session instead of resetting it.
 */
package com.valrelor.arotcpcollector.session.tcp.state;

import com.valrelor.arotcpcollector.session.tcp.TcpSession;
import com.solderia.att.arocollector.ip.IPHeader;
import com.galvotec.att.arocollector.tcp.TCPHeader;

import java.util.concurrent.TimeUnit;

public class TcpStateTimeWait extends TcpState {

    private final String TAG;

    private static final TcpStateTimeWait instance = new TcpStateTimeWait(TcpStateClosed.getInstance());
    private final long STATE_TIMEOUT = TimeUnit.SECONDS.toMillis(15);

    public static TcpStateTimeWait getInstance() {
        return instance;
    }

    public TcpStateTimeWait(TcpStateClosed closedState) {
        super("TIME_WAIT", closedState);
        TAG = "BRO:TcpStateTimeWait";
    }

    @Override
    public int getIndex() {
        // Indexes the session's per-state arrays and must differ from the indices of the other
        // states.
        return 6;
    }

    /**
     * Overrides the variant that also receives the raw buffer and offset, and leaves every packet
     * unanswered.
     */
    @Override
    public void onHandlePacket(TcpSession session, byte[] buffer, int position, IPHeader ipHeader, TCPHeader tcpHeader) {
    }

    @Override
    public long getStateTimeout() {
        return STATE_TIMEOUT;
    }

    /**
     * Unlike LISTEN, SYN_RCVD and LAST_ACK, which call resetConnection on timeout, this state ends
     * the session through closeConnection.
     */
    @Override
    public void onStateTimeoutResetConnection(TcpSession session) {
        // The connection is closed once the 15 s have passed since entering this state.
        closeConnection(session);
    }

    @Override
    public String getId(TcpSession session){
        return session.getTcpTimeWaitId();
    }
}
