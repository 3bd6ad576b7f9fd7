/*
 * Keeps a single shared pool of UDP sessions, passing a limit of 100 to the list cache superclass.
 * When the superclass asks for a new session, it creates a fresh UdpSession.
 */
package com.valrelor.arotcpcollector.session.udp;

import com.valrelor.arotcpcollector.session.SessionListCache;
import com.solderia.att.arocollector.ip.IPHandler;

import java.net.InetAddress;

import nielsen.metersdk.localvpn.util.ThreadCache;

public class UdpSessionCache extends SessionListCache {

    private static final String TAG = "BRO:UdpSessionCache";

    private static final UdpSessionCache instance = new UdpSessionCache();

    private static final int MAX_SIZE = 100;

    public static UdpSessionCache getInstance() {
        return instance;
    }

    private UdpSessionCache() {
        super(TAG, MAX_SIZE);
    }

    @Override
    public UdpSession getNew(long id,
                             IPHandler ipHandler, InetAddress srcInetAddress, int srcPort,
                             InetAddress dstInetAddress, int dstPort,
                             ThreadCache.ThreadSession threadSession) {
        // The per-state ids of the new session stay null until clear runs on it.
        return new UdpSession(id, ipHandler, srcInetAddress, srcPort, dstInetAddress, dstPort, threadSession);
    }
}
