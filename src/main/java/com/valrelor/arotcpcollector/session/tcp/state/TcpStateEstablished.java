/*
 * ESTABLISHED state: base handling moves data and ACKs, and the hook below looks for the client's
 * FIN. A client FIN is acknowledged and moves the session to CLOSE_WAIT. A local close sends our
 * FIN and moves it to FIN_WAIT_1, and a timeout resets the connection with a RST.
 */
package com.valrelor.arotcpcollector.session.tcp.state;

import android.util.Log;

import com.valrelor.arotcpcollector.DebugHelper;
import com.valrelor.arotcpcollector.session.tcp.TcpSession;
import com.solderia.att.arocollector.ip.IPHeader;
import com.galvotec.att.arocollector.tcp.TCPHeader;

public class TcpStateEstablished extends TcpState {

    private final String TAG = "BRO:TcpStateEstablished";

    private static final TcpStateEstablished instance = new TcpStateEstablished(TcpStateClosed.getInstance());

    public static TcpStateEstablished getInstance() {
        return instance;
    }

    public TcpStateEstablished(TcpStateClosed stateClosed) {
        super("ESTABLISHED", stateClosed);
    }

    @Override
    void onHandlePacket(TcpSession session, IPHeader ipHeader, TCPHeader tcpHeader) {

        // acceptFin has already sent the ACK for the FIN when it returns true.
        if(acceptFin(session, ipHeader, tcpHeader)) {
            if(DebugHelper.DEBUG) Log.d(TAG, getId(session) + TcpStateCloseWait.getInstance().getState());
            moveToState(session, TcpStateCloseWait.getInstance());   // moving to next state: CloseWait
        }

    }

    @Override
    public void closeConnection(TcpSession session) {
        // Sends our FIN first, then moves to FIN_WAIT_1, where the ack of that FIN decides the
        // next state.
        triggerConnectionClose(session, TcpStateFinWait1.getInstance());
    }

    @Override
    public void onStateTimeoutResetConnection(TcpSession session) {
        resetConnection(session, TAG);
    }

	@Override
	public String getId(TcpSession session) {
		return session.getTcpStateEstablishedId();
	}

	@Override
	public int getIndex() {
		// Slot 1 in the session's per-state arrays.
		return 1;
	}
}
