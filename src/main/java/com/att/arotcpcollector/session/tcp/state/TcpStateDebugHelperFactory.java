/*
 * Holds one eagerly built factory that picks the debug helper once, in its private constructor,
 * from SessionBase.DEBUG. Every caller of get() then receives that same helper, and later changes
 * to the flag do not switch it.
 */
package com.att.arotcpcollector.session.tcp.state;

import nielsen.metersdk.localvpn.session.SessionBase;

/**
 * Used to construct debug/NoDebug helper
 */
public class TcpStateDebugHelperFactory {
  private final static TcpStateDebugHelperFactory instance = new TcpStateDebugHelperFactory();
  private final TcpStateDebugHelperBase tcpStateDebugHelperBase;

  public static TcpStateDebugHelperFactory getInstance() {
    return instance;
  }

  private TcpStateDebugHelperFactory() {
    if (SessionBase.DEBUG) {
      tcpStateDebugHelperBase = new TcpStateDebugHelper();
    } else {
      tcpStateDebugHelperBase = new TcpStateDebugHelperBase();
    }
  }

  public TcpStateDebugHelperBase get() {
    return tcpStateDebugHelperBase;
  }
}
