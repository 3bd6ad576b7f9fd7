/*
 * Answers a SYN on a LISTEN session with a SYN-ACK and moves the session to SYN_RCVD; other
 * packets are left unhandled. replySynAck builds the reply from the incoming IP and TCP headers
 * and copies its window, segment size and sequence numbers into the TcpSession. It then queues the
 * reply to the client through mSocketData. The shared instance keeps no per-session data, so all
 * state lives in the TcpSession passed in.
 */
package com.att.arotcpcollector.session.tcp.state;

import com.att.arotcpcollector.session.tcp.TcpSession;
import com.solderia.att.arocollector.ip.IPHeader;
import com.galvotec.att.arocollector.Packet;
import com.galvotec.att.arocollector.tcp.TCPHeader;

import nielsen.metersdk.localvpn.util.ThreadCache;

public class TcpStateListen extends TcpState {
	
    private static final String TAG = "ARO:TcpStateListen";
	private static final TcpStateListen instance = new TcpStateListen(TcpStateClosed.getInstance());
	private final long STATE_TIMEOUT = 30000L;
	
	
	public static TcpStateListen getInstance() {
		return instance;
	}
	
	public TcpStateListen(TcpStateClosed closedState) {
		super(TAG, "LISTEN", closedState);		
	}
	

	@Override
	public void onStateTimeoutResetConnection(TcpSession tcpSession) {
		// The per-thread builder is reused, so it is emptied first; the reset log id reads
		// "ARO:TcpStateListen;30000".
		StringBuilder stringBuilder = ThreadCache.getInstance().getThreadSession().stringBuilder;
		stringBuilder.delete(0, stringBuilder.length());
		stringBuilder.append(TAG);
		stringBuilder.append(";");
		stringBuilder.append(getStateTimeout());
		resetConnection(tcpSession, stringBuilder.toString());
	}
	

	@Override
	public void onHandlePacket(TcpSession tcpSession, IPHeader ipHeader, TCPHeader incomingTcpHeader) {
		if (incomingTcpHeader.isSYN()) {
			tcpStateDebugHelper.onHandlePacketSyn(TAG, this, tcpSession);
			replySynAck(tcpSession, ipHeader,  incomingTcpHeader);
			// The reply goes out before the state changes, so SYN_RCVD starts with the sequence
			// fields that replySynAck recorded.
			moveToState(tcpSession, TcpStateSynRcvd.getInstance());
		}
	}
	
	private void replySynAck(TcpSession tcpSession, IPHeader oIPHeader, TCPHeader incomingTcpHeader) {
		oIPHeader.handler.setIdenficationOrFragmentId(oIPHeader, 0);
		Packet synAckPacket = tcpPacketFactory.createSynAckPacketData(oIPHeader, incomingTcpHeader);
		TCPHeader synAckTcpHeader = synAckPacket.getTCPHeader();
		// The header carries a shift count, not the multiplier: a window scale of 7 gives 2^7 =
		// 128.
		int scaleFactor = (int) Math.pow(2, synAckTcpHeader.getWindowScale());
		tcpSession.setSendWindowSizeAndScale(synAckTcpHeader.getWindowSize(), scaleFactor, TAG);
		tcpSession.setMaxSegmentSize(synAckTcpHeader.getMaxSegmentSize());
		// A SYN uses up one sequence number, so the next expected ack is seq + 1. sendUnack stays
		// at seq, equal to synAckNumber, which SYN_RCVD watches for advancing.
		tcpSession.setSendNextAck2(synAckTcpHeader.getSequenceNumber() + 1L, TAG);
		tcpSession.setSendUnack(synAckTcpHeader.getSequenceNumber(), TAG);
		tcpSession.setRecSequence(synAckTcpHeader.getAckNumber());
		tcpSession.setSynAckNumber(synAckTcpHeader.getSequenceNumber());
		tcpSession.updateClientWindowFull(tcpStateStrings.ACCEPTED_ACK_FROM_CLIENT, TAG);
		
		tcpStateDebugHelper.replySynAck(TAG, this, tcpSession, synAckPacket);

		mSocketData.sendDataRecieved(tcpSession, synAckPacket);                     
	}

	@Override
	public String getId(TcpSession tcpSession) {
		return tcpSession.tcpSessionDebugStrings.tcpListenId;
	}
	

	@Override
	public int getIndex() {
		return 0;
	}
	
	@Override
	public long getStateTimeout() {
		return STATE_TIMEOUT;
	}

}
