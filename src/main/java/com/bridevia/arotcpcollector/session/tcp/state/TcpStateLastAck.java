/*
 * LAST_ACK waits for the client to acknowledge our FIN. Once sendUnack passes finAckNumber, the
 * session moves to CLOSED. If that does not happen within 15 seconds, the inherited timeout
 * handler sends RST.
 */
package com.bridevia.arotcpcollector.session.tcp.state;

import com.bridevia.arotcpcollector.ip.IPv4Header;
import com.bridevia.arotcpcollector.session.tcp.TcpSession;
import com.bridevia.arotcpcollector.tcp.TCPHeader;

public class TcpStateLastAck extends TcpState {

  private static final String TAG = "CRO:TcpStateLastAck";
  private static final String STATE_NAME = "LAST_ACK";
  private static final long STATE_TIMEOUT = 15 * 1000;

  public TcpStateLastAck(TcpSession session, TcpStateClosed closer) {
    super(STATE_NAME, session, closer);
  }

  @Override
  public void onHandlePacket(IPv4Header ipHeader, TCPHeader tcpHeader) {
    if (mSession.getSendUnack() > mSession.getFinAckNumber()) {
      // remote acked
      moveToState(mClosed);
    }
  }

  @Override
  public long getStateTimeout() {
    return STATE_TIMEOUT;
  }
}
