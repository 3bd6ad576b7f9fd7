/*
 * Handles a session in FIN_WAIT_1, with a 30-second limit on the stay. Each packet is sorted by
 * whether send-unack has passed the FIN ack number and whether acceptFin takes a FIN. Passed with
 * a FIN goes to TIME_WAIT, passed without one to FIN_WAIT_2. Not passed with a FIN goes to
 * CLOSING, and otherwise the packet is logged as ignored and the state stays. A timeout check
 * compares the entry time stored for this index with the clock, and a timeout resets the
 * connection.
 */
package com.att.arotcpcollector.session.tcp.state;

import com.att.arotcpcollector.session.tcp.TcpSession;
import com.solderia.att.arocollector.ip.IPHeader;
import com.galvotec.att.arocollector.tcp.TCPHeader;

import nielsen.metersdk.localvpn.util.ThreadCache;

/**
 * The byes session begins here.
 * This state starts a timeout of 30 seconds, after which the connection will close
 *
 */
public class TcpStateFinWait1 extends TcpState {
  private final static String TAG = "ARO:TcpStateFinWait1";
  private final static TcpStateFinWait1 instance = new TcpStateFinWait1(TcpStateClosed.getInstance());

  /**
   * 30 * 1000 ms, that is 30 seconds, measured from the entry time recorded for index 2.
   */
  private final long STATE_TIMEOUT = 30 * 1000;

  public static TcpStateFinWait1 getInstance() {
    return instance;
  }

  public TcpStateFinWait1(TcpStateClosed tcpStateClosed) {
    super(TAG, "Server is FIN_WAIT_1 (Client is CLOSE_WAIT)", tcpStateClosed);
  }

  @Override
  public long getStateTimeout() {
    return STATE_TIMEOUT;
  }

  @Override
  protected boolean isStateTimeoutCheck(TcpSession tcpSession) {
    if (isStateTimeoutEnabled()) {
      // Strictly less than now: entered at 10,000 ms, the check is false at 40,000 and true at
      // 40,001; the debug helper logs only the first such hit.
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
    sb.append(TAG).append(";").append(getStateTimeout());
    resetConnection(tcpSession, sb.toString());

  }

  @Override
  void onHandlePacket(TcpSession tcpSession, IPHeader curIPHeader, TCPHeader tcpHeader) {
    // The FIN ack number 5000 with send-unack 5001 takes this branch; send-unack 5000 does not.
    if (tcpSession.getSendUnack() > tcpSession.getFinAckNumber()) {
      if (acceptFin(tcpSession, curIPHeader, tcpHeader)) {
        moveToState(tcpSession, TcpStateTimeWait.getInstance());
      } else {
        moveToState(tcpSession, TcpStateFinWait2.getInstance());
      }
    } else {
      if (acceptFin(tcpSession, curIPHeader, tcpHeader)) {
        moveToState(tcpSession, TcpStateClosing.getInstance());
      } else {
        // Neither condition holds, so the session stays in FIN_WAIT_1 until a later packet or the
        // timeout.
        sessionStateDebugHelper.onHandlePacketIgnored(tcpSession, TAG, this);
      }
    }
  }

  @Override
  public String getId(TcpSession tcpSession) {
    return tcpSession.tcpSessionDebugStrings.tcpFinWait1Id;
  }

  @Override
  public int getIndex() {
    return 2;
  }
}
