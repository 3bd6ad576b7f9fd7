/*
 * Supplies a no-op version of every debug hook that the TCP state classes call, so callers never
 * have to check whether debugging is on. TcpStateDebugHelperFactory hands out this class when
 * debugging is off and TcpStateDebugHelper, which logs, when it is on. Because the subclass does
 * not mark its methods @Override, any change to a parameter list here must be made there too.
 * Otherwise the subclass method becomes a separate overload and these stubs run silently instead.
 */
package com.att.arotcpcollector.session.tcp.state;

import com.att.arotcpcollector.session.tcp.TcpSession;
import com.solderia.att.arocollector.PacketBase;
import com.galvotec.att.arocollector.Packet;
import com.galvotec.att.arocollector.tcp.TCPHeader;

/**
 * Used as TcpStateDebugHelperBase
 * -- This class is instantiated using
 *    TcpStateDebugHelperFactory.getInstance().get()
 */
public class TcpStateDebugHelperBase {
  /**
   * The final parameters only keep the stub from reassigning them; the logging override declares
   * its own without final.
   */
  public void onHandlePacketAckAndNextTheSame(final String tcpStateId, final TcpState tcpState, final TcpSession tcpSession) {
    // Stub
  }

  public void onHandlePacketAckAndNextTheSameNotResetting(final String tcpStateId, final TcpState tcpState, final TcpSession tcpSession) {
    // Stub
  }

  public void sendAckToClient(String tcpStateId, TcpState tcpState, TcpSession tcpSession,
                              PacketBase packetBase, long sequenceNumberToClient) {
    // Stub
  }

  public void acceptAckAndAckAndNextTheSameOrAckNumberMoreThanSendUnack(String tcpStateId, TcpState tcpState, TcpSession tcpSession) {
    // Stub
  }

  public void acceptAckAndAckAndNextTheSameOrAckNumberMoreThanSendUnackAndShouldBe(String tcpStateId, TcpState tcpState, TcpSession tcpSession, TCPHeader tcpHeader) {
    // Stub
  }

  public void notAcceptingAck(String tcpStateId, TcpState tcpState, TcpSession tcpSession, TCPHeader tcpHeader) {
    // Stub
  }

  public void sendFin(String tcpStateId, TcpState tcpState, TcpSession tcpSession) {
    // Stub
  }

  public void sendFinWithPacket(String tcpStateId, TcpState tcpState, TcpSession tcpSession, PacketBase packetBase) {
    // Stub
  }

  public void sendRstPacket(String tcpStateId, TcpState tcpState, TcpSession tcpSession, PacketBase packetBase) {
    // Stub
  }

  public void pushDataToDestination(String tcpStateId, TcpState tcpState, TcpSession tcpSession) {
    // Stub
  }

  /**
   * Receives the state being moved to; the logging override prints it.
   */
  public void triggerConnectionClose(String tcpStateId, TcpState tcpState, TcpSession tcpSession, TcpState nextTcpState) {
    // Stub
  }

  public void acceptFin(String tcpStateId, TcpState tcpState, TcpSession tcpSession) {
    // Stub
  }

  public void enterState(String tcpStateId, TcpState tcpState, TcpSession tcpSession) {
    // Stub
  }

  public void onStateTimeout(String tcpStateId, TcpState tcpState, TcpSession tcpSession) {
    // Stub
  }

  public void closeConnection(String tcpStateId, TcpState tcpState, TcpSession tcpSession) {
    // Stub
  }

  /**
   * The timeout value is passed through for the logging subclass; nothing here reads it.
   */
  public void isStateTimeoutCheck(String tcpStateId, TcpState tcpState, TcpSession tcpSession, long timeout) {
    // Stub
  }

  public void replySynAck(String tcpStateId, TcpState tcpState, TcpSession tcpSession, Packet referencePacket) {
    // Stub
  }

  public void onHandlePacketSyn(String tcpStateId, TcpState tcpState, TcpSession tcpSession) {
    // Stub
  }
}
