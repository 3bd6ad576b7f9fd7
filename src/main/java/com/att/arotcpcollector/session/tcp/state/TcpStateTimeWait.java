/*
 * Keeps a closing TCP session in TIME_WAIT for 15000, half the LISTEN and SYN_RCVD timeout. Its
 * packets are ignored apart from a debug log. When the timeout fires, onStateTimeout runs the base
 * handling, then the forced-close check, then closeConnection.
 */
package com.att.arotcpcollector.session.tcp.state;

import com.att.arotcpcollector.session.tcp.TcpSession;
import com.solderia.att.arocollector.ip.IPHeader;
import com.galvotec.att.arocollector.Packet;
import com.galvotec.att.arocollector.tcp.TCPHeader;

import nielsen.metersdk.localvpn.util.ThreadCache;

public class TcpStateTimeWait extends TcpState {

	private static final String TAG = "ARO:TcpStateTimeWait";
	private static final TcpStateTimeWait instance = new TcpStateTimeWait(TcpStateClosed.getInstance());
	
	private final long STATE_TIMEOUT = 15000L;
	
	
	
	public static TcpStateTimeWait getInstance() {
		return instance;
	}
	
	public TcpStateTimeWait(TcpStateClosed closedState) {
		super(TAG, "TIME_WAIT", closedState);	
	}

	@Override
	public void onStateTimeoutResetConnection(TcpSession tcpSession) {
		StringBuilder stringBuilder = ThreadCache.getInstance().getThreadSession().stringBuilder;
		stringBuilder.delete(0, stringBuilder.length());
		stringBuilder.append(TAG);
		stringBuilder.append(";");
		stringBuilder.append(getStateTimeout());
		resetConnection(tcpSession, stringBuilder.toString());
	}
	

	@Override
	public void onHandlePacket(TcpSession tcpSession, Packet oIpPacket, IPHeader oIPHeader, TCPHeader incomingTcpHeader) {
		// Each packet here is only logged as ignored; no reply is built and the session fields
		// stay unchanged.
		sessionStateDebugHelper.onHandlePacketIgnored(tcpSession, TAG, this);
	}
	
	@Override
	protected void onStateTimeout(TcpSession tcpSession) {
		super.onStateTimeout(tcpSession);
		// Runs after the base timeout handling and before the close, so the check sees the session
		// before it is shut down.
		tcpSession.forcedClosedTest(TAG);
		closeConnection(tcpSession);
	}
	

	@Override
	public String getId(TcpSession tcpSession) {
		return tcpSession.tcpSessionDebugStrings.tcpTimeWaitId;
	}
	

	@Override
	public int getIndex() {
		return 6;
	}

	@Override
	public long getStateTimeout() {
		return STATE_TIMEOUT;
	}

}
