/*
 * Builds TcpSession objects for the shared session list cache. A single instance is created when
 * the class loads, and it passes a capacity of 200 to SessionListCache.
 */
package com.att.arotcpcollector.session.tcp;

import com.att.arotcpcollector.session.SessionListCache;
import com.solderia.att.arocollector.ip.IPHandler;

import java.net.InetAddress;

import nielsen.metersdk.localvpn.util.ThreadCache;

public class TcpSessionCache
       extends
                SessionListCache {

  private final static String TAG="ARO:TcpSessionCache";
  private static final TcpSessionCache instance = new TcpSessionCache();
  
  public static TcpSessionCache getInstance() {
    return instance;
  }

  private static final int MAX_SIZE = 200;

  private TcpSessionCache() {
    super(TAG, MAX_SIZE);
  }

  /**
   * Maps the local endpoint to the session's source and the remote endpoint to its destination;
   * each call constructs a new TcpSession.
   */
  @Override
  public TcpSession getNew(
          final long creationTime,
          final IPHandler ipHandler,
          final InetAddress localAddress,
          int localPort,
          final InetAddress remoteAddress,
          int remotePort,
          final ThreadCache.ThreadSession threadSession) {
    return new TcpSession(
            creationTime,
            ipHandler,
            localAddress,
            localPort,
            remoteAddress,
            remotePort,
            threadSession);
  }
}
