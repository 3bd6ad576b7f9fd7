/*
 * FIN_WAIT_2 is entered once our FIN has been acknowledged. The client's FIN is acknowledged and
 * moves the session to TIME_WAIT. If no FIN arrives within 30 seconds, the inherited timeout
 * handler resets the connection.
 */
package com.bridevia.arotcpcollector.session.tcp.state;

import com.bridevia.arotcpcollector.ip.IPv4Header;
import com.bridevia.arotcpcollector.session.tcp.TcpSession;
import com.bridevia.arotcpcollector.tcp.TCPHeader;

public class TcpStateFinWait2 extends TcpState {

  private static final String TAG = "CRO:TcpStateFinWait2";
  private static final String STATE_NAME = "FIN_WAIT_2";
  private static final long STATE_TIMEOUT = 30 * 1000;
  private TcpState mTimeWait;

  public TcpStateFinWait2(TcpSession session, TcpStateClosed closer, TcpStateTimeWait timeWait) {
    super(STATE_NAME, session, closer);
    mTimeWait = timeWait;
  }

  @Override
  void onHandlePacket(IPv4Header ipHeader, TCPHeader tcpHeader) {
    if (acceptFin(ipHeader, tcpHeader)) {
      moveToState(mTimeWait);
    }
  }

  @Override
  public long getStateTimeout() {
    return STATE_TIMEOUT;
  }

}
