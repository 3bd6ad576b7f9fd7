package com.valrelor.arotcpcollector.session.tcp.state;

import android.util.Log;

import com.valrelor.arotcpcollector.DebugHelper;
import com.valrelor.arotcpcollector.session.tcp.TcpSession;

/**
 *  This happens when the client closes.
 *
 *  We just do remains of Last_Ack here
 */
public class TcpStateCloseWait extends TcpState {

    private static final String TAG = "BRO:TcpStateCloseWait";

    /**
     * Built during static init from TcpStateClosed.getInstance(), so CLOSED's instance must
     * already exist.
     */
    private static final TcpStateCloseWait instance = new TcpStateCloseWait(TcpStateClosed.getInstance());

    private final long STATE_TIMEOUT = 30 * 1000; // 30 seconds in milliseconds;

    public static TcpStateCloseWait getInstance() {
        return instance;
    }

    public TcpStateCloseWait(TcpStateClosed stateClosed) {
        super("CLOSE_WAIT", stateClosed);
    }

    @Override
    public long getStateTimeout() {
        return STATE_TIMEOUT;
    }

    @Override
    public void closeConnection(TcpSession session) {
        if (DebugHelper.DEBUG) {
            Log.d(TAG, getId(session) + " closeConnection()");
        }
        // The client already sent its FIN, so our FIN leads to LAST_ACK.
        triggerConnectionClose(session, TcpStateLastAck.getInstance());
    }

    /**
     * Once the 30 s have passed since entering this state, our FIN is sent and the session moves
     * to LAST_ACK instead of resetting.
     */
    @Override
    public void onStateTimeoutResetConnection(TcpSession session) {
        if (DebugHelper.DEBUG) {
            Log.d(TAG, getId(session) + " onStateTimeout()");
        }
        triggerConnectionClose(session, TcpStateLastAck.getInstance());
    }

	@Override
	public String getId(TcpSession session) {
		return session.getTcpCloseWaitId();
	}

	@Override
	public int getIndex() {
		// Index into the per-session arrays mEnterStateTime and firstTime; it must differ for each
		// state.
		return 8;
	}
}
