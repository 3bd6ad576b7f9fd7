/*
 * ESTABLISHED is the data-transfer state. A FIN from the client is acknowledged and moves the
 * session to CLOSE_WAIT. A local close sends our FIN and moves to FIN_WAIT_1. Entering the state
 * starts the session's data workers after the base enterState runs.
 */
package com.bridevia.arotcpcollector.session.tcp.state;

import com.bridevia.arotcpcollector.ip.IPv4Header;
import com.bridevia.arotcpcollector.session.tcp.TcpSession;
import com.bridevia.arotcpcollector.tcp.TCPHeader;

public class TcpStateEstablished extends TcpState {

  private static final String TAG = "CRO:TcpStateEstablished";
  private static final String STATE_NAME = "ESTABLISHED";

  private TcpState mFinWait1;
  private TcpState mCloseWait;

  public TcpStateEstablished(TcpSession session, TcpStateClosed closer, TcpStateFinWait1 fWait1, TcpStateCloseWait closeWait) {
    super(STATE_NAME, session, closer);
    mFinWait1 = fWait1;
    mCloseWait = closeWait;
  }

  @Override
  void onHandlePacket(IPv4Header ipHeader, TCPHeader tcpHeader) {
    if (acceptFin(ipHeader, tcpHeader)) {
      moveToState(mCloseWait);
    }
  }

  @Override
  public void closeConnection() {
    triggerConnectionClose(mFinWait1);
  }

  @Override
  protected void enterState() {
    super.enterState();
    mSession.initDataWorkers();
  }


}
