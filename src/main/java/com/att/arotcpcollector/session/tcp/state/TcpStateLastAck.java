/*
 * Holds a session in LAST_ACK until send-unack rises above the FIN ack number, then moves it to
 * the closed state given to the constructor. Any packet that arrives before that is logged as
 * ignored. If the wait runs past 7,500 ms from the entry time stored at index 4, the timeout check
 * turns true and the connection is reset with the tag and that limit as its reason.
 */
package com.att.arotcpcollector.session.tcp.state;

import com.att.arotcpcollector.session.tcp.TcpSession;
import com.solderia.att.arocollector.ip.IPHeader;
import com.galvotec.att.arocollector.tcp.TCPHeader;

import nielsen.metersdk.localvpn.util.ThreadCache;

/**
 * Waits for the client to acknowledge our FIN, then moves the session to closed.
 * This state times out after 7.5 seconds.
 */
public class TcpStateLastAck extends TcpState {
  private final static String TAG = "ARO:TcpStateLastAck";
  private final static TcpStateLastAck instance = new TcpStateLastAck(TcpStateClosed.getInstance());

  /**
   * 7500 ms, a quarter of the 30-second limit in the FIN_WAIT states.
   */
  private final long STATE_TIMEOUT = 7500;

  public static TcpStateLastAck getInstance() {
    return instance;
  }

  public TcpStateLastAck(TcpStateClosed tcpStateClosed) {
    super(TAG, "LAST_ACK", tcpStateClosed);
  }

  @Override
  public long getStateTimeout() {
    return STATE_TIMEOUT;
  }

  @Override
  protected boolean isStateTimeoutCheck(TcpSession tcpSession) {
    if (isStateTimeoutEnabled()) {
      // Entered at 20,000 ms, the check is false at 27,500 and true from 27,501.
      if (tcpSession.mEnterStateTime[getIndex()] + getStateTimeout() < System.currentTimeMillis()) {
        tcpStateDebugHelper.isStateTimeoutCheck(TAG, this, tcpSession, STATE_TIMEOUT);
        return true;
      }
    }
    return false;
  }

  /**
   * Resets the connection after the state timeout has passed.
   * @param tcpSession Current tcp session
   */
  @Override
  public void onStateTimeoutResetConnection(TcpSession tcpSession) {
    // Built and converted with toString before resetConnection, since the builder is reused by the
    // debug helper hooks.
    StringBuilder sb = ThreadCache.getInstance().getThreadSession().stringBuilder;
    sb.delete(0, sb.length());
    sb.append(TAG).append(";").append(getStateTimeout());
    resetConnection(tcpSession, sb.toString());
  }

  @Override
  public void onHandlePacket(TcpSession tcpSession, IPHeader curIPHeader, TCPHeader tcpHeader) {
    // With FIN ack number 3000, send-unack 3001 closes the session, while 3000 leaves it waiting.
    if (tcpSession.getSendUnack() > tcpSession.getFinAckNumber()) {
      sessionStateDebugHelper.onHandlePacket(tcpSession, TAG, this);
      // mClosed is the TcpStateClosed instance handed to the superclass by the constructor.
      moveToState(tcpSession, mClosed);
    } else {
      sessionStateDebugHelper.onHandlePacketIgnored(tcpSession, TAG, this);
    }
  }

  @Override
  public String getId(TcpSession tcpSession) {
    // Id string stored in the session's debug strings; used as the prefix of every log line for
    // this state.
    return tcpSession.tcpSessionDebugStrings.tcpLaskAckId;
  }

  @Override
  public int getIndex() {
    return 4;
  }
}
