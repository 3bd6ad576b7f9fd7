/*
 * CLOSING state, reached from FIN_WAIT_1 when the client's FIN comes before our FIN is
 * acknowledged. Its hook makes no transition, so base handling still processes ACKs and data. The
 * session leaves only when the 15 s timeout sends a RST and moves it to CLOSED.
 */
package com.valrelor.arotcpcollector.session.tcp.state;

import com.valrelor.arotcpcollector.session.tcp.TcpSession;
import com.solderia.att.arocollector.ip.IPHeader;
import com.galvotec.att.arocollector.tcp.TCPHeader;

/**
 * State occurs only if you send a FIN to their FIN, without getting ack back
 *
 */

public class TcpStateClosing extends TcpState {

    private final String TAG = "BRO:TcpStateClosing";

    private final long STATE_TIMEOUT = 15 * 1000; // 15 seconds in milliseconds;

    private static final TcpStateClosing instance = new TcpStateClosing(TcpStateClosed.getInstance(), TcpStateTimeWait.getInstance());

    public static TcpStateClosing getInstance() {
        return instance;
    }

    public TcpStateClosing(TcpStateClosed stateClosed, TcpStateTimeWait wait) {
        super("CLOSING", stateClosed);
    }


    @Override
    void onHandlePacket(TcpSession session, IPHeader ipHeader, TCPHeader tcpHeader) {
    }

    @Override
    public void onStateTimeoutResetConnection(TcpSession session) {
        resetConnection(session, TAG);
    }

    @Override
    protected long getStateTimeout() {
        return STATE_TIMEOUT;
    }

	@Override
	public String getId(TcpSession session) {
		return session.getTcpStateClosingId();
	}

	@Override
	public int getIndex() {
		// Slot 7 in the session's per-state arrays, used for the entry time.
		return 7;
	}
}
