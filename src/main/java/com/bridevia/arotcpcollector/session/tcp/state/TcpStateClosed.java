/*
 * CLOSED is the terminal state. It ignores every packet and every close request, so a session that
 * has reached it cannot leave it. Entering the state closes the session.
 */
package com.bridevia.arotcpcollector.session.tcp.state;

import android.util.Log;

import com.bridevia.arotcpcollector.DebugHelper;
import com.bridevia.arotcpcollector.ip.IPv4Header;
import com.bridevia.arotcpcollector.session.tcp.TcpSession;
import com.bridevia.arotcpcollector.tcp.TCPHeader;

public class TcpStateClosed extends TcpState {

  private static final String TAG = "CRO:TcpStateClosed";
  public static final String STATE_NAME = "CLOSED";

  public TcpStateClosed(TcpSession session) {
    super(STATE_NAME, session);
  }

  @Override
  public void onHandlePacket(byte[] data, IPv4Header ipHeader, TCPHeader tcpHeader) {
    if (DebugHelper.DEBUG) {
      Log.d(TAG, getId() + " onHandlePacket() ignored");
    }
  }

  @Override
  public void closeConnection() {
    if (DebugHelper.DEBUG) {
      Log.d(TAG, getId() + " closeConnection() ignored");
    }
  }

  @Override
  protected void enterState() {
    if (DebugHelper.DEBUG) {
      Log.d(TAG, getId() + " enterState()");
    }
    // Packets are ignored in this state, so this call is the only work CLOSED does.
    mSession.close();
  }

  @Override
  public String getState() {
    return STATE_NAME;
  }
}
