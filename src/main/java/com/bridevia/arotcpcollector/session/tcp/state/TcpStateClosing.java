/*
 * CLOSING is entered from FIN_WAIT_1 when the client's FIN arrives before our FIN is acknowledged.
 * Apart from the shared handling in TcpState, every packet is ignored. After 15 seconds the
 * inherited timeout handler sends RST and moves to CLOSED.
 */
package com.bridevia.arotcpcollector.session.tcp.state;

import android.util.Log;

import com.bridevia.arotcpcollector.DebugHelper;
import com.bridevia.arotcpcollector.ip.IPv4Header;
import com.bridevia.arotcpcollector.session.tcp.TcpSession;
import com.bridevia.arotcpcollector.tcp.TCPHeader;

public class TcpStateClosing extends TcpState {

  private static final String TAG = "CRO:TcpStateClosing";
  private static final String STATE_NAME = "CLOSING";
  private static final long STATE_TIMEOUT = 15 * 1000;

  private TcpState mTimeWait;

  public TcpStateClosing(TcpSession session, TcpStateClosed closer, TcpStateTimeWait twait) {
    super(STATE_NAME, session, closer);
    mTimeWait = twait;
  }

  @Override
  void onHandlePacket(IPv4Header ipHeader, TCPHeader tcpHeader) {
    if (DebugHelper.DEBUG) {
      Log.d(TAG, getId() + " onHandlePacket() ignored");
    }
    // ignore
  }

  @Override
  public long getStateTimeout() {
    return STATE_TIMEOUT;
  }
}
