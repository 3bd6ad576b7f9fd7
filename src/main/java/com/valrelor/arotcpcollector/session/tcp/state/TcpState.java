/*
 * Runs the per-packet part of a TCP state machine for sessions whose client side sends raw
 * packets, and answers that client with ACK, FIN and RST packets it builds itself. The full
 * onHandlePacket sorts each segment: a RST moves the session to CLOSED, an ACK with payload is
 * copied into the session's sending buffer and acknowledged, a pure ACK updates the send-side
 * bookkeeping, and PSH marks buffered data ready for the destination. Unless a RST came in, the
 * packet then goes to the three-argument onHandlePacket hook, which subclasses override to handle
 * FIN and move between states. Sequence numbers (recSequence, sendNext, sendUnack) live on the
 * session, so every state reads and updates the same values.
 */
package com.valrelor.arotcpcollector.session.tcp.state;

import android.util.Log;

import com.valrelor.arotcpcollector.DebugHelper;
import com.valrelor.arotcpcollector.session.SessionState;
import com.valrelor.arotcpcollector.session.tcp.TcpSession;
import com.galvotec.att.arocollector.util.PacketUtil;
import com.solderia.att.arocollector.ip.IPHeader;
import com.galvotec.att.arocollector.Packet;
import com.galvotec.att.arocollector.tcp.TCPHeader;
import com.galvotec.att.arocollector.tcp.TCPPacketFactory;

import nielsen.metersdk.localvpn.util.ConcurrentByteArrayCache;
import nielsen.metersdk.localvpn.util.ThreadCache;

public class TcpState extends SessionState<TcpSession, TCPHeader> {

	/**
	 * constants
	 */
	private static final String TAG = "BRO:TcpState";
	/**
	 * Shared singleton that supplies the fixed text used in log lines.
	 */
	protected final TcpStateStrings tcpStateStrings = TcpStateStrings.getInstance();
	private final PacketUtil packetUtil = PacketUtil.getInstance();
	/**
	 * Builds every ACK, FIN and RST packet this state sends; it is fetched once in the
	 * constructor.
	 */
	protected final TCPPacketFactory tcpPacketFactory;

	public TcpState(String name) {
		// Passes no closed state to the two-argument constructor.
		this(name, null);
	}

	TcpState(String name, TcpStateClosed stateClosed) {
		super(name, stateClosed);
		tcpPacketFactory = TCPPacketFactory.getInstance();
	}


	/**
	 * On Handle Packet
	 */
	@Override
	public void onHandlePacket(TcpSession session, byte[] packetHeader, int packetDataSize, IPHeader ipHeader, TCPHeader tcpHeader) {
		boolean recievedData = false;
		// Payload length is what remains after both headers, e.g. 1500 - 20 (IP) - 32 (TCP) = 1448
		// bytes.
		int payloadSize = packetDataSize - ipHeader.getIPHeaderLength() - tcpHeader.getTCPHeaderLength(); // ignore TCP and IP headers

		// A RST sets recievedData, so the subclass hook below is skipped for this packet. The PSH
		// check below is a separate if, so it still runs.
		if(tcpHeader.isRST()) {
			if(!session.isStateHistoryReadyToClose()) {
				// The builder is a per-thread object that other code also uses, so it is emptied
				// before each message.
				StringBuilder stringBuilder = ThreadCache.getInstance().getThreadSession().stringBuilder;
				stringBuilder.delete(0, stringBuilder.length());
				Log.d(TAG, stringBuilder.append(tcpStateStrings.ON_HANDLE_PACKET_GOT_RST).append(getId(session)).toString());
			}
			moveToState(session, mClosed);
			recievedData = true;
		}
		else if (tcpHeader.isACK()) {
			if (payloadSize > 0) { // carries data
				// Returns 0 for a segment older than what was already received, and in that case
				// no ACK is sent.
				int dataAddedSize = addClientTcpData(session, ipHeader, tcpHeader, packetHeader, packetDataSize);
				if ( dataAddedSize > 0) {
					sendAckToClient(session, ipHeader, tcpHeader, dataAddedSize);
				}
			} else { // pure ACK
				acceptAck(session, tcpHeader);
			}
		}
		if (tcpHeader.isPSH()) {
			pushDataToDestination(session, ipHeader, tcpHeader);
		}

		if (!recievedData) {
			// Runs for every packet without RST, including packets that carry no ACK flag.
			onHandlePacket(session, ipHeader, tcpHeader);
		}
	}

	private void sendAckToClient(TcpSession session, IPHeader ipHeader, TCPHeader tcpHeader, int dataAddedSize) {
		// The new ack number is the old one plus the bytes taken in, e.g. 1000 + 1448 = 2448.
		// acceptFin passes 1 here to acknowledge a FIN.
		long recSequence = session.getRecSequence() + dataAddedSize;
		if(DebugHelper.DEBUG){
			StringBuilder stringBuilder = threadCache.getThreadSession().stringBuilder;
			stringBuilder.delete(0, stringBuilder.length());Log.d(TAG, stringBuilder.append(getId(session)).append(" sendAckToClient").toString());
			stringBuilder.delete(0, stringBuilder.length());Log.d(TAG, stringBuilder.append(getId(session)).append(" sent ack, ack# ").append(session.getRecSequence())
					.append(" = ").append(dataAddedSize).append(" = ").append(recSequence).toString());
		}

		// Update our known recSequence for client
		session.setRecSequence(recSequence);

		// The response acknowledges recSequence and carries sendNext as our own sequence number.
		Packet ack = tcpPacketFactory.createResponseAckData(ipHeader, tcpHeader, recSequence, session.getSendNext());

		mSocketData.sendDataRecieved(ack); // it's a real packet so it will be added as if it came from the session
		if (DebugHelper.DEBUG) {
			Log.d(TAG, getId(session) + " Added ACK packet for sending to client");
		}
	}

	/**
	 * accepts ACK from client side
	 */
	private void acceptAck(TcpSession session, TCPHeader tcpHeader) {
		StringBuilder stringBuilder = threadCache.getThreadSession().stringBuilder;
		stringBuilder.delete(0, stringBuilder.length());

		// The corruption flag is stored on the session for each pure ACK and replaces the previous
		// value.
		boolean isPacketCorrupted = packetUtil.isPacketCorrupted(tcpHeader);
		session.setPacketCorrupted(isPacketCorrupted);
		if(isPacketCorrupted) {
			stringBuilder.append(getId(session)).append(" prev packet was corrupted, last ack# ").append(tcpHeader.getAckNumber());
			Log.e(TAG, stringBuilder.toString());
		}

		// an ack that is not past the last unacknowledged one (and not for everything sent) is not accepted
		if (tcpHeader.getAckNumber() <= session.getSendUnack() && tcpHeader.getAckNumber() != session.getSendNext()) {

			if (DebugHelper.DEBUG) {
				DebugHelper debugHelper = DebugHelper.getInstance();

				stringBuilder.delete(0, stringBuilder.length());
				stringBuilder.append(getId(session)).append(debugHelper.NOT_ACCEPTING_ACK).append(tcpHeader.getAckNumber()).append(debugHelper.IT_SHOULD_BE).append(session.getSendNext());
				Log.d(TAG, stringBuilder.toString());
				stringBuilder.delete(0, stringBuilder.length());
				Log.d(TAG, stringBuilder.append(getId(session)).append(debugHelper.PREV_SEND_UNACK).append(session.getSendUnack()).toString());
			}
			// Example of a rejected ACK: with sendUnack 5000 and sendNext 6000, an ack of 5000 is
			// rejected. With sendUnack and sendNext both 5000, the same ack is accepted, because
			// nothing is outstanding.
			session.setAcked(false);
		} else {
			session.setAcked(true);

			if (DebugHelper.DEBUG) {
				stringBuilder.delete(0, stringBuilder.length());
				stringBuilder.append(getId(session)).append(DebugHelper.getInstance().ACCEPTED_ACK_FROM_CLIENT).append(tcpHeader.getAckNumber());
				Log.d(TAG, stringBuilder.toString());
			}

			// only take over a positive window size
			if (tcpHeader.getWindowSize() > 0) {
				// The scale already on the session is kept, and only the raw window value is
				// replaced.
				session.setSendWindowSizeAndScale(tcpHeader.getWindowSize(), session.getSendWindowScale());
			}

			// Counts the newly acknowledged bytes, e.g. 6000 - 5000 = 1000. This must use the old
			// sendUnack, so it comes before the update below. The difference can be zero or
			// negative when the ACK was accepted because it matched sendNext, and then nothing is
			// subtracted.
			long ackVal = tcpHeader.getAckNumber() - session.getSendUnack();
			if(ackVal > 0) session.decreaseAmountSentSinceLastAck(ackVal);

			if (session.isClientWindowFull()) {
				stringBuilder.delete(0, stringBuilder.length());Log.d(TAG, stringBuilder.append(getId(session)).append("\r\nWindow: ").append(session.getSendWindow()).append(" is full? ").append(session.isClientWindowFull()).toString());
			}
			session.setSendUnack(tcpHeader.getAckNumber());
			// Takes the client's sequence number as the next byte expected from it.
			session.setRecSequence(tcpHeader.getSequenceNumber());
			// Echoes the client's timestamp and stamps our current time for later packets.
			session.setTimestampReplyto(tcpHeader.getTimeStampSender());
			session.setTimestampSender(TCPPacketFactory.getInstance().getTime());
		}
	}

	private void sendFin(TcpSession session) {
		if (DebugHelper.DEBUG) {
			Log.d(TAG, getId(session) + DebugHelper.getInstance().SEND_FIN);
		}
		session.closeDataRead();

		// The last headers received from the client serve as the template for the FIN's addresses
		// and ports.
		IPHeader ipHeader = session.getLastIPheader();
		TCPHeader tcpHeader = session.getLastHeader();

		long ourSequenceNum = session.getSendNext();
		// A FIN uses one sequence number, e.g. the FIN is sent as 7000 and sendNext becomes 7001.
		long ourNewSequenceNum = ourSequenceNum + 1;

		session.setSendNext(ourNewSequenceNum);    // next sequence should increase by 1

		Packet finPack = tcpPacketFactory.createFinData(ipHeader, tcpHeader,
				session.getRecSequence(), ourSequenceNum, session.getTimestampSender(), session.getTimestampReplyto());

		mSocketData.sendDataRecieved(finPack);  // it's a real packet so it will be added as if it came from the session
		if (DebugHelper.DEBUG) {
			Log.d(TAG, getId(session) + " Added FIN packet for sending to client");
		}
		// FIN_WAIT_1 compares sendUnack against this value to tell whether our FIN has been
		// acknowledged.
		session.setFinAckNumber(ourSequenceNum);
	}

	private void sendRstPacket(TcpSession session) {
		IPHeader ipHeader = session.getLastIPheader();
		TCPHeader tcpHeader = session.getLastHeader();
		// Built from the last headers the session recorded, like the FIN.
		Packet packet = tcpPacketFactory.createRstData(ipHeader, tcpHeader, 0);
		mSocketData.sendDataRecieved(packet);  // it's a real packet so it will be added as if it came from the session
		if (DebugHelper.DEBUG) {
			Log.d(TAG, getId(session) + " Added RST packet for sending to client");
		}
	}

	private void pushDataToDestination(TcpSession session, IPHeader ipHeader, TCPHeader tcpHeader) {
		// we just finished reading data from the client side, can be streamed now
		session.setDataForSendingReady(true);

		session.setTimestampReplyto(tcpHeader.getTimeStampSender());
		session.setTimestampSender(tcpPacketFactory.getTime());

		if (DebugHelper.DEBUG) {
			Log.d(TAG, getId(session) + " pushDataToDestination - set data ready for sending to dest, bg will do it. data size: " + session.getSendingDataSize());
		}
	}


	/**
	 * trigger connection close
	 */
	void triggerConnectionClose(TcpSession session, TcpState nextState) {
		if (DebugHelper.DEBUG) {
			StringBuilder stringBuilder = threadCache.getThreadSession().stringBuilder;
			stringBuilder.delete(0, stringBuilder.length());Log.d(TAG, stringBuilder.append(getId(session)).append(" triggerConnectionClose() nextState=").append(nextState).toString());
		}

		// Send FIN
		sendFin(session);

		// Move to next state
		moveToState(session, nextState);
	}


	/**
	 * adds client tcp data
	 */
	public int addClientTcpData(TcpSession session, IPHeader ipHeader, TCPHeader tcpHeader, byte[] packetHeader, int packetDataSize) {
		// Drops segments that start before the expected sequence number, e.g. recSequence 3000 and
		// segment 2000 gives 0. When recSequence is still 0, every segment is accepted.
		if (session.getRecSequence() != 0 && tcpHeader.getSequenceNumber() < session.getRecSequence()) {
			return 0;
		}

		int packetHeaderSize = (ipHeader.getIPHeaderLength() + tcpHeader.getTCPHeaderLength());
		int tcpDataSize = packetDataSize - packetHeaderSize;

		byte[] tcpData = ConcurrentByteArrayCache.getInstance().get(tcpDataSize, "BRO:TcpState - addClientTCPData");
		// Copies only the payload, skipping the IP and TCP headers at the front of packetHeader.
		System.arraycopy(packetHeader, packetHeaderSize, tcpData, 0, tcpDataSize);

		session.setSendingData("read", tcpData, tcpDataSize);
		return tcpDataSize;

	}


	/**
	 * state timeout
	 * @param session
	 * @return
	 */
	protected boolean isStateTimeoutCheck(TcpSession session) {
		// Times out when the entry time plus the timeout is already past, e.g. entered at 10 000
		// ms with a 30 000 ms timeout means timed out after 40 000 ms.
		return isStateTimeoutEnabled() && (session.mEnterStateTime[getIndex()] + getStateTimeout() < System.currentTimeMillis());
	}

	@Override
	protected void onStateTimeout(TcpSession session) {
		// Does nothing until the timeout has passed. After that, the parent handling runs first,
		// then the state-specific reset.
		if(isStateTimeoutCheck(session)) {
			super.onStateTimeout(session);
			onStateTimeoutResetConnection(session);
		}
	}

	/**
	 * Default timeout action is a reset. CLOSE_WAIT overrides it to send a FIN and move to
	 * LAST_ACK instead.
	 */
	protected void onStateTimeoutResetConnection(TcpSession session) {
		resetConnection(session, TAG);
	}

	/**
	 * reset connection
	 */
	@Override
	public void resetConnection(TcpSession session, String stateTag) {

		if (!session.isStateHistoryReadyToClose()) {
			StringBuilder stringBuilder = ThreadCache.getInstance().getThreadSession().stringBuilder;
			stringBuilder.delete(0, stringBuilder.length()); Log.d(TAG, stringBuilder.append(" resetConnection -  SessionState name: ").append(getId(session)).append(" reason: ")
					.append(stateTag).toString());
		}

		// The RST is built from the session's last headers before the move to CLOSED, whose
		// enterState closes the session.
		sendRstPacket(session);
		moveToState(session, mClosed);

	}

	/**
	 * Returns whether the segment was a FIN, so each state can choose its transition. The FIN
	 * takes one sequence number, so the ACK advances by 1.
	 */
	boolean acceptFin(TcpSession session, IPHeader ipHeader, TCPHeader tcpHeader) {
		boolean isFIN = tcpHeader.isFIN();
		if (isFIN) {
			// Ack to their fin
			sendAckToClient(session, ipHeader, tcpHeader, 1);
		}
		return isFIN;
	}

	/**
	 * No-op by default; states that react to FIN override it.
	 */
	void onHandlePacket(TcpSession session, IPHeader ipHeader, TCPHeader tcpHeader) {}

}
