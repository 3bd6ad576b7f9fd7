/*
 * Holds a TCP session in SYN_RCVD until its unacknowledged sequence moves past the recorded
 * SYN-ACK number, then moves it to ESTABLISHED; the packet arguments are not read. It runs its own
 * timeout check against the entry time stored at index 5 of mEnterStateTime. A close request from
 * here goes to FIN_WAIT_1.
 */
package com.att.arotcpcollector.session.tcp.state;

import com.att.arotcpcollector.session.tcp.TcpSession;
import com.solderia.att.arocollector.ip.IPHeader;
import com.galvotec.att.arocollector.tcp.TCPHeader;

import nielsen.metersdk.localvpn.util.ThreadCache;

public class TcpStateSynRcvd extends TcpState {

	private static final String TAG = "ARO:TcpStateSynRcvd";
	private static final TcpStateSynRcvd instance = new TcpStateSynRcvd(TcpStateClosed.getInstance());
	private final long STATE_TIMEOUT = 30000L;
	
	public TcpStateSynRcvd(TcpStateClosed closedState) {
		super(TAG, "SYN_RCVD", closedState);
	}
	
	public static TcpStateSynRcvd getInstance() {
		return instance;
	}
	
	@Override
	protected boolean isStateTimeoutCheck(TcpSession tcpSession) {
		boolean timeout = false;
		if (isStateTimeoutEnabled()) {
			// Strict comparison in milliseconds: entered at 1000 and checked at 31000 gives 31000
			// < 31000, which is false; at 31001 the state times out.
			timeout = (tcpSession.mEnterStateTime[getIndex()] + getStateTimeout()) < System.currentTimeMillis();
			if (timeout) {
				tcpStateDebugHelper.isStateTimeoutCheck(TAG, this, tcpSession,  getStateTimeout());
			}
		}
		return timeout;
	}
	
	@Override
	public void onStateTimeoutResetConnection(TcpSession tcpSession) {
		// The per-thread builder is cleared before reuse; the log id reads
		// "ARO:TcpStateSynRcvd;30000".
		StringBuilder stringBuilder = ThreadCache.getInstance().getThreadSession().stringBuilder;
		stringBuilder.delete(0, stringBuilder.length());
		stringBuilder.append(TAG);
		stringBuilder.append(";");
		stringBuilder.append(getStateTimeout());
		resetConnection(tcpSession, stringBuilder.toString());
	}
	

	@Override
	void onHandlePacket(TcpSession tcpSession, IPHeader oIPHeader, TCPHeader incomingTcpHeader) {
		// LISTEN leaves sendUnack equal to synAckNumber, so this fires only after other code has
		// advanced sendUnack past it.
		if (tcpSession.getSendUnack() > tcpSession.getSynAckNumber()) {
			moveToState(tcpSession, TcpStateEstablished.getInstance());
		} //END- check on ack.	
	} //END-method onHandlePacket
	
	@Override
	public void closeConnection(TcpSession tcpSession) {
		TcpStateFinWait1 closingState = TcpStateFinWait1.getInstance();
    	triggerConnectionClose(tcpSession, closingState);	
	}

	@Override
	public String getId(TcpSession tcpSession) {
		return tcpSession.tcpSessionDebugStrings.tcpSynRcvdId;
	}
	

	@Override
	public int getIndex() {
		return 5;
	}
	
	@Override
	public long getStateTimeout() {
		return STATE_TIMEOUT;
	}

	
} //END-class TcpStateSynRcvd
