/*
 * Supplies UdpSession objects through the shared SessionListCache, set up with its tag and a size
 * limit of 100. getNew always builds a new session from the given handler, addresses and ports.
 */
package com.att.arotcpcollector.session.udp;

import com.att.arotcpcollector.session.SessionListCache;
import com.solderia.att.arocollector.ip.IPHandler;

import java.net.InetAddress;

import nielsen.metersdk.localvpn.util.ThreadCache;

public class UdpSessionCache extends SessionListCache {

	/**
	 * Passed to SessionListCache, which decides how the limit is applied.
	 */
	private static final int MAX_SIZE = 100;

	private static final UdpSessionCache instance = new UdpSessionCache(); 



	public static UdpSessionCache getInstance() {
		return instance;
	}

	private static final String TAG = "ARO:UdpSessionCache";

	@Override
	public UdpSession getNew(long id, IPHandler oIpHandler, InetAddress sourceAddress, int sourcePort,
			InetAddress destinationAddress, int destinationPort, ThreadCache.ThreadSession threadSession) {
		return new UdpSession(id, oIpHandler, sourceAddress, sourcePort, destinationAddress, destinationPort, threadSession);
	}

	private UdpSessionCache() {
		super(TAG, MAX_SIZE);
	}

	
	

}
