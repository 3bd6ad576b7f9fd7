/*
 * Debug variant of the UDP reader helper that logs each response packet queued for the client,
 * with its size, the session's running byte total and the packet id.
 */
package com.att.arotcpcollector.session.udp;

import android.util.Log;

import com.att.arotcpcollector.session.Session;
import com.galvotec.att.arocollector.Packet;
import com.galvotec.att.arocollector.socket.SocketData;

import nielsen.metersdk.localvpn.util.ThreadCache;

public class UdpDataReaderDebugHelper extends UdpDataReaderDebugHelperBase {
	private final SocketData mSocketData = SocketData.getInstance();
	
	
	@Override
	public void processSocketData(String superTag, Session session, Packet responsePacket) {
		StringBuilder stringBuilder = ThreadCache.getInstance().getThreadSession().stringBuilder;
		stringBuilder.delete(0, stringBuilder.length());
		stringBuilder.append(session.getSessionName());
		stringBuilder.append(mSocketData.ADDING_PACKET_FOR_SENDING_TO_CLIENT_SIZE); 
		// After the session name the log gives "<length>/<total>;<id>". The reader adds the length
		// before calling, so a 120-byte packet after 1000 bytes logs "120/1120".
		stringBuilder.append(responsePacket.length);
		stringBuilder.append('/');
		stringBuilder.append(session.totalBytesAddedForSendingToClient);
		stringBuilder.append(";");
		stringBuilder.append(responsePacket.getIdAsString());
		Log.d(superTag, stringBuilder.toString());
	}
	
	
} //END-class UdpDataReaderDebugHelper
