/*
 * CLOSE_WAIT is entered after the client has sent FIN. The destination side may still be sending.
 * When the destination closes, or after 30 seconds, this state sends our FIN and moves to
 * LAST_ACK.
 */
package com.bridevia.arotcpcollector.session.tcp.state;

import android.util.Log;

import com.bridevia.arotcpcollector.DebugHelper;
import com.bridevia.arotcpcollector.session.tcp.TcpSession;

public class TcpStateCloseWait extends TcpState {

  private static final String TAG = "CRO:TcpStateCloseWait";
  private static final String STATE_NAME = "CLOSE_WAIT";
  private static final long STATE_TIMEOUT = 30 * 1000;

  private TcpState mLastAck;

  public TcpStateCloseWait(TcpSession session, TcpStateClosed closer, TcpStateLastAck lastAck) {
    super(STATE_NAME, session, closer);
    mLastAck = lastAck;
  }

  @Override
  public long getStateTimeout() {
    return STATE_TIMEOUT;
  }

  @Override
  protected void onStateTimeout() {
    if (DebugHelper.DEBUG) {
      Log.d(TAG, getId() + " onStateTimeout()");
    }
    // Unlike other states, a timeout here does not reset the connection. It closes in order with a
    // FIN instead.
    triggerConnectionClose(mLastAck);
  }

  @Override
  public void closeConnection() {
    if (DebugHelper.DEBUG) {
      Log.d(TAG, getId() + " closeConnection()");
    }
    triggerConnectionClose(mLastAck);
  }
}
