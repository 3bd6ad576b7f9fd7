/*
 * Builds one factory eagerly and decides once, from SessionBase.DEBUG, whether sessions get the
 * logging debug helper and debug strings factory or the silent base versions of both.
 */
package com.att.arotcpcollector.session.tcp;

import com.solderia.att.arocollector.session.tcp.TcpSessionDebugStringsFactoryBase;

import nielsen.metersdk.localvpn.session.SessionBase;

public class TcpSessionDebugHelperFactory {

    private static final TcpSessionDebugHelperFactory instance;
    static {
        // Created in the static initializer, so the flag is read once when the class is
        // initialised.
        instance = new TcpSessionDebugHelperFactory();
    }

    private final TcpSessionDebugHelperBase sessionDebugHelper;
    private final TcpSessionDebugStringsFactoryBase tcpSessionDebugStringsFactory;

    public static TcpSessionDebugHelperFactory getInstance() {
        return instance;
    }

    private TcpSessionDebugHelperFactory() {
        // Both objects are chosen in the same branch, so the helper and the strings factory are
        // always in the same mode.
        if (SessionBase.DEBUG) {
            sessionDebugHelper = new TcpSessionDebugHelper();
            tcpSessionDebugStringsFactory = new TcpSessionDebugStringsFactory();
        } else {
            sessionDebugHelper = new TcpSessionDebugHelperBase();
            tcpSessionDebugStringsFactory = new TcpSessionDebugStringsFactoryBase();
        }
    }

    public TcpSessionDebugHelperBase get() {
        // Every call returns the same helper, so the last-window fields of the logging helper are
        // shared by all callers.
        return sessionDebugHelper;
    }

    public TcpSessionDebugStringsFactoryBase getStringsFactory() {
        return tcpSessionDebugStringsFactory;
    }
}
