package com.valrelor.arotcpcollector.session.tcp.state;

import android.util.Log;

import com.valrelor.arotcpcollector.DebugHelper;
import com.valrelor.arotcpcollector.session.tcp.TcpSession;
import com.solderia.att.arocollector.ip.IPHeader;
import com.galvotec.att.arocollector.tcp.TCPHeader;

import nielsen.metersdk.localvpn.util.ThreadCache;

/**
 *    This state occurs right after ESTABLISHED state, i.e - this state occurs after the connection was open and fin was sent
 *
 *  FWIW: A FIN changes state from Established state (connection open) that is waiting to send - to fin wait 1
 * Fin-wait 1 - Server waiting for an acknowledge message or fin from the client
 */
public class TcpStateFinWait1 extends TcpState {

	private final String TAG = "BRO:TcpStateFinWait1";

	private final long STATE_TIMEOUT = 30 * 1000; // 30 seconds in milliseconds;

	private static final TcpStateFinWait1 instance = new TcpStateFinWait1(TcpStateClosed.getInstance());

	public static TcpStateFinWait1 getInstance() {
		return instance;
	}

	public TcpStateFinWait1(TcpStateClosed stateClosed) {
		super("FIN_WAIT_1", stateClosed);
	}

	/**
	 * In debug builds, the first timeout for this session is logged once. firstTime latches so
	 * later calls stay quiet. The result is the same as without the logging.
	 */
	@Override
	protected boolean isStateTimeoutCheck(TcpSession session) {
		if (DebugHelper.DEBUG) {
			// STATE_TIMEOUT is used directly; here it equals getStateTimeout().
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

	/**
	 * Once our FIN has been acked, a FIN from the client leads to TIME_WAIT, otherwise to FIN_WAIT_2.
	 * A FIN from the client before our FIN is acked leads to CLOSING.
	 * @param session
	 * @param ipHeader
	 * @param tcpHeader
	 */
	@Override
	void onHandlePacket(TcpSession session, IPHeader ipHeader, TCPHeader tcpHeader) {
		// The base handler runs acceptAck before this hook. So with a FIN sent at 7000, an ACK of
		// 7001 has already moved sendUnack past finAckNumber.
		if (session.getSendUnack() > session.getFinAckNumber()) {  // our FIN has been acked

			if(acceptFin(session, ipHeader, tcpHeader)) {
				moveToState(session, TcpStateTimeWait.getInstance());
			}else{
				// Our FIN is acked but the client has not sent its own FIN yet.
				moveToState(session, TcpStateFinWait2.getInstance());
			}
		} else {

			// A FIN from the client before our FIN is acked leads to CLOSING. With neither, the
			// state stays until timeout.
			if(acceptFin(session, ipHeader, tcpHeader)) {
				moveToState(session, TcpStateClosing.getInstance());

			}
		}
	}

	@Override
	public void onStateTimeoutResetConnection(TcpSession session) {
		resetConnection(session, TAG);
	}


	@Override
	public String getId(TcpSession session) {
		return session.getTcpFinWait1Id();
	}

	@Override
	public int getIndex() {
		return 2;
	}

	@Override
	public long getStateTimeout() { return STATE_TIMEOUT; }
}
