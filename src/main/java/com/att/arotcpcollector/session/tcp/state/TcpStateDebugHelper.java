/*
 * Writes debug and warning log lines for TCP state-machine events, overriding each no-op hook of
 * TcpStateDebugHelperBase with a method of the same signature. Each hook takes the StringBuilder
 * held by ThreadCache's thread session, clears it, appends the text from
 * tcpState.getId(tcpSession) plus an event message and any numbers, then logs it under the
 * caller's tag. The state classes use that same builder when they build reset reasons. Every
 * message must therefore be built and logged before anything else clears the builder. Message
 * prefixes come from the TcpStateStrings singleton, and a few fixed suffixes are defined locally.
 */
package com.att.arotcpcollector.session.tcp.state;

import android.util.Log;

import com.att.arotcpcollector.session.tcp.TcpSession;
import com.solderia.att.arocollector.PacketBase;
import com.solderia.att.arocollector.session.tcp.state.TcpStateStrings;
import com.galvotec.att.arocollector.Packet;
import com.galvotec.att.arocollector.tcp.TCPHeader;

import nielsen.metersdk.localvpn.util.CommonSeps;
import nielsen.metersdk.localvpn.util.ThreadCache;

/**
 * Used as TcpStateDebugHelper
 * -- This class is instantiated using
 *    TcpStateDebugHelperFactory.getInstance().get()
 */
public class TcpStateDebugHelper extends TcpStateDebugHelperBase {
  private final CommonSeps commonSeps = CommonSeps.getInstance();
  /**
   * Shared singleton of message fragments; protected so subclasses can build the same texts.
   */
  protected final TcpStateStrings tcpStateStrings = TcpStateStrings.getInstance();

  /**
   * Appended directly after the state id, so the leading space separates the two; the third
   * constant has none and runs straight on from the id.
   */
  private final String _RESET_ACK_AND_NEXT_THE_SAME = " reset Ack and Next the same";
  private final String _NOT_RESETTING_ACK_AND_NEXT_THE_SAME = " not resetting Ack and Next the same";
  private final String ACCEPT_ACK_AND_NEXT_IS_SAME = "acceptAck - Ack and Next the same - should be last ack";
  private final String SEND_FIN = " sendFin()";

  /**
   * Logs at warning level, unlike most hooks here, with the ON_HANDLE_PACKET_ prefix placed before
   * the state id rather than after it.
   */
  public void onHandlePacketAckAndNextTheSame(String tcpStateId, TcpState tcpState, TcpSession tcpSession) {
    StringBuilder sb = ThreadCache.getInstance().getThreadSession().stringBuilder;
    // The builder still holds the previous message from this thread; without clearing, that text
    // would prefix this one.
    sb.delete(0, sb.length());
    sb.append(tcpStateStrings.ON_HANDLE_PACKET_);
    sb.append(tcpState.getId(tcpSession));
    sb.append(_RESET_ACK_AND_NEXT_THE_SAME);
    Log.w(tcpStateId, sb.toString());
  }

  /**
   * Debug-level counterpart of the hook above, for the case where ack and next are left unchanged.
   */
  public void onHandlePacketAckAndNextTheSameNotResetting(String tcpStateId, TcpState tcpState, TcpSession tcpSession) {
    {
      StringBuilder sb = ThreadCache.getInstance().getThreadSession().stringBuilder;
      sb.delete(0, sb.length());
      sb.append(tcpStateStrings.ON_HANDLE_PACKET_);
      sb.append(tcpState.getId(tcpSession));
      sb.append(_NOT_RESETTING_ACK_AND_NEXT_THE_SAME);
      Log.d(tcpStateId, sb.toString());
    }
  }

  /**
   * Emits two debug lines: the packet as length;id (a 40-byte packet with id 7 gives "...40;7"),
   * then the session's send-next and the given sequence number, separated by ", ".
   */
  public void sendAckToClient(String tcpStateId, TcpState tcpState, TcpSession tcpSession,
                              PacketBase packetBase, long sequenceNumberToClient) {
    StringBuilder sb = ThreadCache.getInstance().getThreadSession().stringBuilder;
    sb.delete(0, sb.length());

    sb.append(tcpState.getId(tcpSession));
    sb.append(tcpStateStrings.ADDING_ACK_PACKET_FOR_SENDING_TO_CLIENT);
    sb.append(packetBase.length).append(";").append(packetBase.getIdAsString());
    Log.d(tcpStateId, sb.toString());
    // Clearing between the two Log calls keeps the first line from being repeated at the start of
    // the second.
    sb.delete(0, sb.length());

    sb.append(tcpState.getId(tcpSession));
    sb.append(tcpStateStrings.ACK_USING_SEND_NEXT).append(tcpSession.getSendNext()).append(',').append(' ').append(sequenceNumberToClient);
    Log.d(tcpStateId, sb.toString());
  }

  /**
   * Warning with only the state id and a fixed message; nothing from the packet is logged.
   */
  public void acceptAckAndAckAndNextTheSameOrAckNumberMoreThanSendUnack(String tcpStateId, TcpState tcpState, TcpSession tcpSession) {
    StringBuilder sb = ThreadCache.getInstance().getThreadSession().stringBuilder;
    sb.delete(0, sb.length());
    sb.append(tcpState.getId(tcpSession));
    sb.append(ACCEPT_ACK_AND_NEXT_IS_SAME);
    Log.w(tcpStateId, sb.toString());
  }

  /**
   * Logs the client's ack number, '>' and send-unack, then send-next; ack 1001, send-unack 1000
   * and send-next 1001 give "1001>1000, or it should be: 1001".
   */
  public void acceptAckAndAckAndNextTheSameOrAckNumberMoreThanSendUnackAndShouldBe(String tcpStateId, TcpState tcpState, TcpSession tcpSession, TCPHeader tcpHeader) {
    {
      StringBuilder sb = ThreadCache.getInstance().getThreadSession().stringBuilder;
      sb.delete(0, sb.length());
      sb.append(tcpState.getId(tcpSession));
      sb.append(tcpStateStrings.ACCEPTED_ACK_FROM_CLIENT).append(tcpHeader.getAckNumber()).append('>').append(tcpSession.getSendUnack());
      sb.append(", or it should be: ").append(tcpSession.getSendNext());
      Log.d(tcpStateId, sb.toString());
    }
  }

  /**
   * Two debug lines: the rejected ack in the same layout as the accepted case, then send-unack
   * again on its own.
   */
  public void notAcceptingAck(String tcpStateId, TcpState tcpState, TcpSession tcpSession, TCPHeader tcpHeader) {
    {
      StringBuilder sb = ThreadCache.getInstance().getThreadSession().stringBuilder;
      sb.delete(0, sb.length());
      sb.append(tcpState.getId(tcpSession));
      sb.append(tcpStateStrings.NOT_ACCEPTING_CLIENT_ACK).append(tcpHeader.getAckNumber()).append('>').append(tcpSession.getSendUnack());
      sb.append(", or it should be: ").append(tcpSession.getSendNext());
      Log.d(tcpStateId, sb.toString());
    }

    {
      StringBuilder sb = ThreadCache.getInstance().getThreadSession().stringBuilder;
      sb.delete(0, sb.length());
      sb.append(tcpState.getId(tcpSession));
      sb.append("Prev client sendUnack: ").append(tcpSession.getSendUnack());
      Log.d(tcpStateId, sb.toString());
    }
  }

  public void sendFin(String tcpStateId, TcpState tcpState, TcpSession tcpSession) {
    // Plain string concatenation, so this hook leaves the shared builder untouched.
    Log.d(tcpStateId, tcpState.getId(tcpSession) + SEND_FIN);
  }

  /**
   * Same length;id layout as sendAckToClient's first line, with the FIN prefix.
   */
  public void sendFinWithPacket(String tcpStateId, TcpState tcpState, TcpSession tcpSession, PacketBase packetBase) {
    StringBuilder sb = ThreadCache.getInstance().getThreadSession().stringBuilder;
    sb.delete(0, sb.length());

    sb.append(tcpState.getId(tcpSession));
    sb.append(tcpStateStrings.ADDING_FIN_PACKET_FOR_SENDING_TO_CLIENT);
    sb.append(packetBase.length).append(";").append(packetBase.getIdAsString());
    Log.d(tcpStateId, sb.toString());
  }

  public void sendRstPacket(String tcpStateId, TcpState tcpState, TcpSession tcpSession, PacketBase packetBase) {
    StringBuilder sb = ThreadCache.getInstance().getThreadSession().stringBuilder;
    sb.delete(0, sb.length());
    sb.append(tcpState.getId(tcpSession));
    sb.append(tcpStateStrings.ADDING_RST_PACKET_FOR_SENDING_TO_CLIENT);
    sb.append(packetBase.length).append(";").append(packetBase.getIdAsString());
    Log.d(tcpStateId, sb.toString());
  }

  /**
   * Reports the byte count waiting in the session's sending stream at the time of the call.
   */
  public void pushDataToDestination(String tcpStateId, TcpState tcpState, TcpSession tcpSession) {
    StringBuilder sb = ThreadCache.getInstance().getThreadSession().stringBuilder;
    sb.delete(0, sb.length());
    sb.append(tcpState.getId(tcpSession));
    sb.append(" pushDataToDestination - set data ready for sending to dest, bg will do it. data size: ").append(tcpSession.sendingStream.getSendingDataSize());
    Log.d(tcpStateId, sb.toString());
  }

  /**
   * The next state is appended through String.valueOf, so its toString() appears here, and a null
   * shows as "null".
   */
  public void triggerConnectionClose(String tcpStateId, TcpState tcpState, TcpSession tcpSession, TcpState toNextState) {
    StringBuilder sb = ThreadCache.getInstance().getThreadSession().stringBuilder;
    sb.delete(0, sb.length());
    sb.append(tcpState.getId(tcpSession));
    sb.append(" triggerConnectionClose() nextState=").append(toNextState);
    Log.d(tcpStateId, sb.toString());
  }

  public void acceptFin(String tcpStateId, TcpState tcpState, TcpSession tcpSession) {
    StringBuilder sb = ThreadCache.getInstance().getThreadSession().stringBuilder;
    sb.delete(0, sb.length());
    sb.append(tcpState.getId(tcpSession));
    sb.append(" acceptFin - true");
    Log.d(tcpStateId, sb.toString());
  }

  public void enterState(String tcpStateId, TcpState tcpState, TcpSession tcpSession) {
    StringBuilder sb = ThreadCache.getInstance().getThreadSession().stringBuilder;
    sb.delete(0, sb.length());
    sb.append(tcpState.getId(tcpSession));
    sb.append(" enterState()");
    Log.d(tcpStateId, sb.toString());
  }

  public void onStateTimeout(String tcpStateId, TcpState tcpState, TcpSession tcpSession) {
    StringBuilder sb = ThreadCache.getInstance().getThreadSession().stringBuilder;
    sb.delete(0, sb.length());
    sb.append(tcpState.getId(tcpSession));
    sb.append(" onStateTimeout()");
    Log.d(tcpStateId, sb.toString());
  }

  public void closeConnection(String tcpStateId, TcpState tcpState, TcpSession tcpSession) {
    StringBuilder sb = ThreadCache.getInstance().getThreadSession().stringBuilder;
    sb.delete(0, sb.length());
    sb.append(tcpState.getId(tcpSession));
    sb.append(" closeConnection()");
    Log.d(tcpStateId, sb.toString());
  }

  public void isStateTimeoutCheck(String tcpStateId, TcpState tcpState, TcpSession tcpSession, long STATE_TIMEOUT) {
    // Logs only the first timeout per state index of the session
    if (!tcpSession.firstTime[tcpState.getIndex()]) {
      // The flag is set before the message is built, so any later timeout check for this state
      // index on the same session logs nothing; the index must lie within the firstTime array.
      tcpSession.firstTime[tcpState.getIndex()] = true;
      StringBuilder sb = ThreadCache.getInstance().getThreadSession().stringBuilder;
      sb.delete(0, sb.length());
      // The tag appears both as the log tag and inside the text, followed by the state id.
      sb.append("TIMEOUT was to short for ").append(tcpStateId).append(" ");
      sb.append(" SessionState name: ").append(tcpState.getId(tcpSession));
      Log.d(tcpStateId, sb.toString());
    }
  }

  /**
   * Logs the reference packet's length and id in the same length;id form used for the other
   * outgoing packets.
   */
  public void replySynAck(String tcpStateId, TcpState tcpState, TcpSession tcpSession, Packet referencePacket) {
    StringBuilder sb = ThreadCache.getInstance().getThreadSession().stringBuilder;
    sb.delete(0, sb.length());
    sb.append(tcpState.getId(tcpSession));
    sb.append(tcpStateStrings.ADDING_SYN_ACK_PACKET_FOR_SENDING_TO_CLIENT);
    sb.append(referencePacket.length).append(";");
    sb.append(referencePacket.getIdAsString());
    Log.d(tcpStateId, sb.toString());
  }

  public void onHandlePacketSyn(String tcpStateId, TcpState tcpState, TcpSession tcpSession) {
    StringBuilder sb = ThreadCache.getInstance().getThreadSession().stringBuilder;
    sb.delete(0, sb.length());
    sb.append(tcpState.getId(tcpSession));
    sb.append(" Got SYN");
    Log.d(tcpStateId, sb.toString());
  }
}
