package com.bridevia.arotcpcollector.session.tcp.state;

import com.bridevia.arotcpcollector.ip.IPv4Header;
import com.bridevia.arotcpcollector.session.tcp.TcpSession;
import com.bridevia.arotcpcollector.tcp.TCPHeader;

public class TcpStateFinWait1 extends TcpState {

  private static final String TAG = "CRO:TcpStateFinWait1";
  private static final String STATE_NAME = "FIN_WAIT_1";
  private static final long STATE_TIMEOUT = 30 * 1000;

  private TcpState mFinWait2;
  private TcpState mTimeWait;
  private TcpState mClosing;

  public TcpStateFinWait1(TcpSession session, TcpStateClosed closer, TcpStateFinWait2 fWait2, TcpStateTimeWait timeWait, TcpStateClosing closing) {
    super(STATE_NAME, session, closer);
    mFinWait2 = fWait2;
    mTimeWait = timeWait;
    mClosing = closing;
  }

  /**
   * sendUnack past finAckNumber means the client acked our FIN. Acked with FIN goes to TIME_WAIT,
   * acked alone goes to FIN_WAIT_2, FIN without that ack goes to CLOSING, and neither stays here.
   */
  @Override
  void onHandlePacket(IPv4Header ipHeader, TCPHeader tcpHeader) {
    // our data was acked
    if (mSession.getSendUnack() > mSession.getFinAckNumber()) {
      if (acceptFin(ipHeader, tcpHeader)) {
        // acked + remote closed
        moveToState(mTimeWait);
      } else {
        moveToState(mFinWait2);
      }
    } // otherwise our data might not have been acked, so we can not trust this ack.
    else if (acceptFin(ipHeader, tcpHeader)) {
      // remote closed but still waiting for our data to be acked
      moveToState(mClosing);
    }
  }

  @Override
  public long getStateTimeout() {
    return STATE_TIMEOUT;
  }

}
