package com.valrelor.arotcpcollector.session.tcp.state;

import android.util.Log;

import com.valrelor.arotcpcollector.DebugHelper;
import com.valrelor.arotcpcollector.session.tcp.TcpSession;
import com.solderia.att.arocollector.ip.IPHeader;
import com.galvotec.att.arocollector.tcp.TCPHeader;

import nielsen.metersdk.localvpn.util.ThreadCache;

/**
 *    This state occurs after FIN was acknowledged
 *
 *  FWIW: A FIN changes state from Established state (connection open) that is waiting to send - to fin wait 1
 * Fin-wait 1 - after you send FIN, you're in fin wait 1 state waiting for an acknowledge message or fin from the client
 */
public class TcpStateFinWait2 extends TcpState {
	private final String TAG = "BRO:TcpStateFinWait2";

	private final long STATE_TIMEOUT = 30 * 1000; // 30 seconds in milliseconds;

	private static final TcpStateFinWait2 instance = new TcpStateFinWait2(TcpStateClosed.getInstance());

	public static TcpStateFinWait2 getInstance() {
		return instance;
	}

	public TcpStateFinWait2(TcpStateClosed stateClosed) {
		super("FIN_WAIT_2", stateClosed);
	}

	/**
	 * Same one-time debug logging as FIN_WAIT_1; the result is not changed by it.
	 */
	@Override
	protected boolean isStateTimeoutCheck(TcpSession session) {
		if (DebugHelper.DEBUG) {
			if(!session.firstTime[getIndex()] && isStateTimeoutEnabled() && (session.mEnterStateTime[getIndex()] + STATE_TIMEOUT < System.currentTimeMillis())) {
				session.firstTime[getIndex()] = true;
				StringBuilder stringBuilder = ThreadCache.getInstance().getThreadSession().stringBuilder;
				stringBuilder.delete(0, stringBuilder.length());
				Log.d(TAG, stringBuilder.append("TIMEOUT was to short for ")
						.append(TAG).append(" ").append(" SessionState name: ").append(getId(session)).toString());
			}
		}
		return ( isStateTimeoutEnabled() && (session.mEnterStateTime[getIndex()] + getStateTimeout() < System.currentTimeMillis()) );
	}

	@Override
	void onHandlePacket(TcpSession session, IPHeader ipHeader, TCPHeader tcpHeader) {
		// The client's FIN is acked and the session moves to TIME_WAIT. Other packets keep this
		// state until the 30 s timeout resets the connection.
		if(acceptFin(session, ipHeader, tcpHeader)) {
			moveToState(session, TcpStateTimeWait.getInstance());
		}
	}

	@Override
	public void onStateTimeoutResetConnection(TcpSession session) {
		resetConnection(session, TAG);
	}


	@Override
	public String getId(TcpSession session) {
		return session.getTcpFinWait2Id();
	}

	@Override
	public int getIndex() {
		// Index into the per-session state arrays.
		return 3;
	}

	@Override
	public long getStateTimeout() { return STATE_TIMEOUT; }

}
