/*
 * Pools Session objects: get() takes the last pooled session and re-initialises it through clear()
 * with the new key and addresses. Only when the pool is empty does it ask getNew() for a new
 * session and increment size. This base getNew() returns null, so subclasses must supply
 * construction.
 */
package com.valrelor.arotcpcollector.session;

import com.valrelor.arotcpcollector.ListCache;
import com.solderia.att.arocollector.ip.IPHandler;

import java.net.InetAddress;

import nielsen.metersdk.localvpn.util.ThreadCache;

public class SessionListCache extends ListCache<Session>
{
	protected SessionListCache(String name, int capacity) {
		super(name, capacity);
	}
	
	public Session get(long sessionKey, IPHandler _ipHandler, InetAddress destIp, int destPort, InetAddress sourceIp, int sourcePort, ThreadCache.ThreadSession tses){
		Session session = null;
		
		int len = list.size();
		if(len > 0){
			session = list.remove(len - 1);						
			session.clear(sessionKey, _ipHandler, destIp, destPort, sourceIp, sourcePort, tses);
		}
		if(session == null){
			session = getNew(sessionKey, _ipHandler, destIp, destPort, sourceIp, sourcePort, tses);
			size++;
		}
		return session;
	}
	
	public Session getNew(long sessionKey, IPHandler _ipHandler, InetAddress destIp, int destPort, InetAddress sourceIp, int sourcePort, ThreadCache.ThreadSession tses){
		// override
		return null;
	}

}
