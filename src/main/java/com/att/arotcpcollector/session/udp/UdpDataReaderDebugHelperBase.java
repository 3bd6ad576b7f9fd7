package com.att.arotcpcollector.session.udp;

import com.att.arotcpcollector.session.Session;
import com.galvotec.att.arocollector.Packet;

/**
 * No-op used when debugging is off, so no log strings are built per packet.
 */
public class UdpDataReaderDebugHelperBase {
	/**
	 * 
	 * @param superTag <- passed in from caller/thread that calls this.
	 * @param session - Super type of UDP-session class.
	 * @param responsePacket - the response packet read from the socket
	 */
	public void processSocketData(String superTag, Session session, Packet responsePacket) { 	
	}
} //END-class UdpDataReaderDebugHelperBase
