/*
 * Holds the handling shared by every TCP session state for packets from the client. onHandlePacket
 * parses the payload size, then handles RST, data-bearing ACKs, pure ACKs and PSH in turn. After
 * that it calls a per-state hook, which subclasses override to make their state changes. All
 * states share the session's sequence fields recSequence, sendNext and sendUnack, as well as its
 * timestamps. Helpers that send ACK, FIN and RST packets write each packet to both the client and
 * pcap. Transitions go through moveToState, and mClosed is the shared terminal state.
 */
package com.bridevia.arotcpcollector.session.tcp.state;

import android.util.Log;

import com.bridevia.arotcpcollector.DebugHelper;
import com.bridevia.arotcpcollector.ip.IPv4Header;
import com.bridevia.arotcpcollector.session.SessionState;
import com.bridevia.arotcpcollector.session.tcp.TcpSession;
import com.bridevia.arotcpcollector.tcp.TCPHeader;
import com.bridevia.arotcpcollector.tcp.TCPPacketFactory;
import com.bridevia.arotcpcollector.util.PacketUtil;

import java.util.Date;

public abstract class TcpState extends SessionState<TcpSession, TCPHeader> {

  private static final String TAG = "CRO:TcpState";
  private static final String SEND_ACK_TO_CLIENT = " sendAckToClient";
  private static final String PUSH_DATA_TO_DESTINATION = " pushDataToDestination - set data ready for sending to dest, bg will do it. data size: ";


  private final PacketUtil packetUtil = PacketUtil.getInstance();
  private final TCPPacketFactory tcpPacketFactory = TCPPacketFactory.getInstance();

  public TcpState(String name, TcpSession session) {
    super(name, session, null);
  }

  TcpState(String name, TcpSession session, TcpStateClosed mClosed) {
    super(name, session, mClosed);
  }

  @Override
  public void onHandlePacket(byte[] data, IPv4Header ipHeader, TCPHeader tcpHeader) {
    // For example, a 60-byte packet with a 20-byte IP header and a 20-byte TCP header carries a
    // 20-byte payload.
    final int payloadSize = data.length - ipHeader.getIPHeaderLength() - tcpHeader.getTCPHeaderLength() ;
    boolean ignoreHeader = false;
    if (tcpHeader.isRST()) {
      if (DebugHelper.DEBUG) {
        Log.d(TAG, getId() + " got RST");
      }
      // After an RST the session closes at once, and the per-state hook is skipped so no further
      // transition can override the move to closed.
      moveToState(mClosed);
      ignoreHeader = true;

    } else {
      if (tcpHeader.isACK()) {
        if (payloadSize > 0) {
          // The returned count is the number of client bytes to acknowledge, and no ACK is sent
          // when it is zero or less.
          int lengthToSendOut = mSessionManager.addClientTcpData(ipHeader, tcpHeader, data, mSession);
          if (lengthToSendOut > 0)
            sendAckToClient(ipHeader, tcpHeader, lengthToSendOut);
        } else {
          // An ACK with no payload only acknowledges data we sent, so it updates the send side of
          // the session.
          acceptAck(tcpHeader);
        }

      }
    }

    if (tcpHeader.isPSH()) {
      pushDataToDestination(ipHeader, tcpHeader);
    }
    if (!ignoreHeader)
      onHandlePacket(ipHeader, tcpHeader);
  }

  void onHandlePacket(IPv4Header ipHeader, TCPHeader tcpHeader) {
    // do nothing in this state
  }

  private void sendAckToClient(IPv4Header ipHeader, TCPHeader tcpHeader, int lengthToSendOut) {
    // For example, a recSequence of 5000 plus 300 accepted bytes gives ack number 5300. A FIN
    // counts as one byte here.
    long nextRecSequence = mSession.getRecSequence() + lengthToSendOut;
    if (DebugHelper.DEBUG) {
      Log.d(TAG, getId() + SEND_ACK_TO_CLIENT);
      Log.d(TAG, getId() + " sent ack, ack# " + mSession.getRecSequence() + " + " + lengthToSendOut + " = " + nextRecSequence);
    }
    mSession.setRecSequence(nextRecSequence);

    byte[] responseAckData = tcpPacketFactory.createResponseAckData(ipHeader, tcpHeader, nextRecSequence, mSession.getSendNext());
    mSocketData.sendDataRecieved(responseAckData);
    mSocketData.sendDataToPcap(responseAckData, false);
  }

  private void acceptAck(TCPHeader tcpHeader) {

    boolean packetCorrupted = packetUtil.isPacketCorrupted(tcpHeader);

    mSession.setPacketCorrupted(packetCorrupted);

    if (packetCorrupted) {
      Log.e(TAG, getId() + " prev packet was corrupted, last ack# " + tcpHeader.getAckNumber());
    }


    // An ACK is accepted if it moves past sendUnack, or if it matches sendNext exactly, which
    // covers a repeated ACK once everything we sent is acknowledged.
    if (tcpHeader.getAckNumber() > mSession.getSendUnack() || (tcpHeader.getAckNumber() == mSession.getSendNext())
    ) {
      mSession.setAcked(true);
      if (DebugHelper.DEBUG) {
        Log.d(TAG, getId() + " Accepted ack from client, ack# " + tcpHeader.getAckNumber());
      }

      // A zero window is not stored, and the window scale already held by the session is kept.
      if (tcpHeader.getWindowSize() > 0) {
        mSession.setSendWindowSizeAndScale(tcpHeader.getWindowSize(), mSession.getSendWindowScale());
      }

      // The difference must be taken before sendUnack is updated below. For example, with
      // sendUnack 1000 and ack 1400, 400 bytes are removed from the amount counted as
      // unacknowledged.
      long dif = tcpHeader.getAckNumber() - mSession.getSendUnack();
      if (dif > 0) {
        mSession.decreaseAmountSentSinceLastAck(dif);
      }

      if (mSession.isClientWindowFull()) {
        Log.d(TAG, getId() + " window: " + mSession.getSendWindow() + " is full? " + mSession.isClientWindowFull());
      }

      mSession.setSendUnack(tcpHeader.getAckNumber());

      mSession.setRecSequence(tcpHeader.getSequenceNumber());

      mSession.setTimestampReplyto(tcpHeader.getTimeStampSender());
      // The wall-clock time in milliseconds is cut down to an int for use as our TCP timestamp
      // value.
      int TimeStampSender = (int) new Date().getTime();
      mSession.setTimestampSender(TimeStampSender);

    } else {

      if (DebugHelper.DEBUG) {
        Log.d(TAG, getId() + " Not Accepting ack# " + tcpHeader.getAckNumber() + " , it should be: " + mSession.getSendNext());
        Log.d(TAG, getId() + " Prev sendUnack: " + mSession.getSendUnack());
      }

      mSession.setAcked(false);
    }
  }

  /**
   * close connection without waiting for it to be closed
   */
  void triggerConnectionClose(TcpState nextState) {
    if (DebugHelper.DEBUG) {
      Log.d(TAG, getId() + " triggerConnectionClose() nextState=" + nextState);
    }
    // The FIN goes out before the state change, so the next state starts with sendNext already
    // counting the FIN.
    sendFin();
    moveToState(nextState);
  }

  private void sendFin() {
    if (DebugHelper.DEBUG) {
      Log.d(TAG, getId() + " sendFin()");
    }

    mSession.closeDataRead();


    IPv4Header ipHeader = mSession.getLastIPheader();
    TCPHeader tcpHeader = mSession.getLastHeader();
    long theirAck = mSession.getSendNext();

    // A FIN uses one sequence number. For example, with sendNext at 2400 the FIN carries 2400 and
    // sendNext becomes 2401. Storing 2400 as finAckNumber lets FIN_WAIT_1 and LAST_ACK detect the
    // client's ACK, because sendUnack then becomes greater than it.
    mSession.setSendNext(theirAck + 1);

    byte[] finData = tcpPacketFactory.createFinData(ipHeader, tcpHeader, mSession.getRecSequence(), theirAck, mSession.getTimestampSender(), mSession.getTimestampReplyto());
    mSocketData.sendDataRecieved(finData);
    mSocketData.sendDataToPcap(finData, false);
    mSession.setFinAckNumber(theirAck);
  }

  @Override
  protected void onStateTimeout() {
    super.onStateTimeout();
    // When a state times out, the connection is aborted with RST unless a subclass overrides this,
    // as CLOSE_WAIT does.
    resetConnection();
  }

  @Override
  public void resetConnection() {
    if (DebugHelper.DEBUG) {
      Log.d(TAG, getId() + " resetConnection()");
    }
    sendRstPacket();
    moveToState(mClosed);
  }

  private void sendRstPacket() {
    IPv4Header ipHeader = mSession.getLastIPheader();
    TCPHeader tcpHeader = mSession.getLastHeader();

    byte[] rstData = tcpPacketFactory.createRstData(ipHeader, tcpHeader, 0);
    mSocketData.sendDataRecieved(rstData);
    mSocketData.sendDataToPcap(rstData, false);
    if (DebugHelper.DEBUG) {
      Log.d(TAG, getId() + " Sent RST to client");
    }
  }

  /**
   * check if we should close the connection
   *
   * @return true if connection is closing
   */
  boolean acceptFin(IPv4Header ipHeader, TCPHeader tcpHeader) {
    boolean acceptFin = tcpHeader.isFIN();
    if (acceptFin) {
      // Acknowledging a FIN adds one to recSequence, since the FIN uses one sequence number.
      sendAckToClient(ipHeader, tcpHeader, 1);
    }
    return acceptFin;
  }

  private void pushDataToDestination(IPv4Header ipHeader, TCPHeader tcpHeader) {
    // mark the data as ready so the background writer sends it to the destination server
    mSession.setDataForSendingReady(true);


    mSession.setTimestampReplyto(tcpHeader.getTimeStampSender());
    int TimeStampSender = (int) new Date().getTime();
    mSession.setTimestampSender(TimeStampSender);
    if (DebugHelper.DEBUG) {
      Log.d(TAG, getId() + PUSH_DATA_TO_DESTINATION + mSession.getSendingDataSize());
    }

  }
}
