/*
 * Supplies TCP sessions through one shared SessionListCache, built with this TAG and a size
 * argument of 200. getNew builds a new TcpSession from the given key, handler and endpoints each
 * time it is called.
 */
package com.valrelor.arotcpcollector.session.tcp;

import com.valrelor.arotcpcollector.session.SessionListCache;
import com.solderia.att.arocollector.ip.IPHandler;

import java.net.InetAddress;

import nielsen.metersdk.localvpn.util.ThreadCache;

public class TcpSessionCache extends SessionListCache {

    private final static String TAG = "BRO:" + TcpSessionCache.class.getSimpleName();

    private static final int MAX_SIZE = 200;

    private static final TcpSessionCache instance = new TcpSessionCache();

    public static TcpSessionCache getInstance(){
        return instance;
    }

    /**
     * The constructor is private, so the static instance is the only one.
     */
    private TcpSessionCache() {
        super(TAG, MAX_SIZE);
    }

    @Override
    public TcpSession getNew(long key, IPHandler ipHandler, InetAddress srcAddress, int srcPort,
                             InetAddress dstAddress, int dstPort, ThreadCache.ThreadSession threadSession) {
        return new TcpSession(key, ipHandler, srcAddress, srcPort, dstAddress, dstPort, threadSession);
    }
}
