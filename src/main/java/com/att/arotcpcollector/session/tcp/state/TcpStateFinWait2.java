/*
 * Handles a session in FIN_WAIT_2. Here only a FIN taken by acceptFin moves the session on, to
 * TIME_WAIT; every other packet is logged as ignored and the state stays. The stay is limited to
 * 30 seconds. Once the entry time stored at index 3 plus that limit is earlier than the clock, the
 * timeout check is true and the connection is reset with the tag and timeout as its reason.
 */
package com.att.arotcpcollector.session.tcp.state;

import com.att.arotcpcollector.session.tcp.TcpSession;
import com.solderia.att.arocollector.ip.IPHeader;
import com.galvotec.att.arocollector.tcp.TCPHeader;

import nielsen.metersdk.localvpn.util.ThreadCache;

/**
 * This state starts a timeout of 30 seconds, after which the connection will close
 *
 */
public class TcpStateFinWait2 extends TcpState {
  private final static String TAG = "ARO:TcpStateFinWait2";
  private final static TcpStateFinWait2 instance = new TcpStateFinWait2(TcpStateClosed.getInstance());

  /**
   * 30,000 ms, checked only while isStateTimeoutEnabled() returns true.
   */
  private final long STATE_TIMEOUT = 30 * 1000;

  public static TcpStateFinWait2 getInstance() {
    return instance;
  }

  public TcpStateFinWait2(TcpStateClosed tcpStateClosed) {
    super(TAG, "Server is FIN_WAIT_2 (Client is CLOSE_WAIT)", tcpStateClosed);
  }

  @Override
  public long getStateTimeout() {
    return STATE_TIMEOUT;
  }

  @Override
  protected boolean isStateTimeoutCheck(TcpSession tcpSession) {
    if (isStateTimeoutEnabled()) {
      // Entered at 100,000 ms, this becomes true once the clock reads 130,001 ms or later.
      if (tcpSession.mEnterStateTime[getIndex()] + getStateTimeout() < System.currentTimeMillis()) {
        tcpStateDebugHelper.isStateTimeoutCheck(TAG, this, tcpSession, STATE_TIMEOUT);
        return true;
      }
    }
    return false;
  }

  @Override
  public void onStateTimeoutResetConnection(TcpSession tcpSession) {
    StringBuilder sb = ThreadCache.getInstance().getThreadSession().stringBuilder;
    sb.delete(0, sb.length());
    // The reason reads as the tag, ';' and 30000.
    sb.append(TAG).append(";").append(getStateTimeout());
    resetConnection(tcpSession, sb.toString());

  }

  @Override
  void onHandlePacket(TcpSession tcpSession, IPHeader curIPHeader, TCPHeader tcpHeader) {
    if (acceptFin(tcpSession, curIPHeader, tcpHeader)) {
      moveToState(tcpSession, TcpStateTimeWait.getInstance());
    } else {
      // The packet changes nothing, so the timeout is what ends a session that never receives a
      // FIN here.
      sessionStateDebugHelper.onHandlePacketIgnored(tcpSession, TAG, this);
    }
  }

  @Override
  public String getId(TcpSession tcpSession) {
    return tcpSession.tcpSessionDebugStrings.tcpFinWait2Id;
  }

  @Override
  public int getIndex() {
    return 3;
  }
}
