/*
 * Handles packets and closing for a session in the ESTABLISHED state. An incoming packet changes
 * state only when acceptFin accepts a FIN, which moves the session to CLOSE_WAIT; otherwise it
 * stays here. A local close asks triggerConnectionClose to move toward FIN_WAIT_1. On state
 * timeout the connection is reset with a reason made of the tag and the timeout value.
 */
package com.att.arotcpcollector.session.tcp.state;

import com.att.arotcpcollector.session.tcp.TcpSession;
import com.solderia.att.arocollector.ip.IPHeader;
import com.galvotec.att.arocollector.tcp.TCPHeader;

import nielsen.metersdk.localvpn.util.ThreadCache;

/**
 * A session moves to here once the initial 3-way handshake occurs.
 * A FIN received here moves the session to CLOSE_WAIT.
 */
public class TcpStateEstablished extends TcpState {
  private final static String TAG = "ARO:TcpStateEstablished";
  /**
   * Built at class initialisation with TcpStateClosed's singleton, which the superclass receives
   * as the closed state.
   */
  private final static TcpStateEstablished instance = new TcpStateEstablished(TcpStateClosed.getInstance());

  public static TcpStateEstablished getInstance() {
    return instance;
  }

  public TcpStateEstablished(TcpStateClosed tcpStateClosed) {
    super(TAG, "ESTABLISHED", tcpStateClosed);
  }

  @Override
  void onHandlePacket(TcpSession tcpSession, IPHeader curIPHeader, TCPHeader tcpHeader) {
    if (acceptFin(tcpSession, curIPHeader, tcpHeader)) {
      moveToState(tcpSession, TcpStateCloseWait.getInstance());
    }
  }

  @Override
  public void closeConnection(TcpSession tcpSession) {
    triggerConnectionClose(tcpSession, TcpStateFinWait1.getInstance());
  }

  @Override
  public void onStateTimeoutResetConnection(TcpSession tcpSession) {
    // The reason is turned into a String before resetConnection runs, so later reuse of the
    // builder cannot change it.
    StringBuilder sb = ThreadCache.getInstance().getThreadSession().stringBuilder;
    sb.delete(0, sb.length());
    sb.append(TAG).append(";").append(getStateTimeout());
    resetConnection(tcpSession, sb.toString());
  }

  @Override
  public String getId(TcpSession tcpSession) {
    return tcpSession.tcpSessionDebugStrings.tcpEstablishedId;
  }

  @Override
  public int getIndex() {
    // Slot used in per-session arrays such as mEnterStateTime and firstTime; each state needs its
    // own value.
    return 1;
  }
}
