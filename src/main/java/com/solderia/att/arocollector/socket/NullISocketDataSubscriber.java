/*
 * Provides a socket data subscriber whose transmitData takes a packet, connection number and
 * thread session and discards them, so nothing happens per packet.
 */
package com.solderia.att.arocollector.socket;

import com.galvotec.att.arocollector.Packet;
import com.valrelor.arotcpcollector.socket.ISocketDataSubscriber;

import nielsen.metersdk.localvpn.util.ThreadCache;

/*
 * Implementation of ISocketDataSubscriber, which does nothing
 * 
 */
public class NullISocketDataSubscriber implements ISocketDataSubscriber {
	@Override
	public void transmitData(Packet packet, int connection, ThreadCache.ThreadSession threadSession) {
	}
}
