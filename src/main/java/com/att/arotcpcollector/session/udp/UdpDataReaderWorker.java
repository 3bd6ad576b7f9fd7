/*
 * Drains datagrams from a UDP session's channel and turns each one into a response packet for the
 * client. Each datagram is wrapped using the session's last IP and UDP headers and added to
 * totalBytesAddedForSendingToClient. It is then passed to the debug helper and queued through
 * mSocketData.
 */
package com.att.arotcpcollector.session.udp;

import com.att.arotcpcollector.session.SocketDataWorker;
import com.solderia.att.arocollector.ip.IPHeader;
import com.galvotec.att.arocollector.Packet;
import com.galvotec.att.arocollector.udp.UDPHeader;
import com.galvotec.att.arocollector.udp.UDPPacketFactory;

import java.io.IOException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.NotYetConnectedException;

public class UdpDataReaderWorker extends SocketDataWorker<UdpSession> {
	private static final String SUPER_TAG = "ARO:UdpDataReaderWorker:SocketDataWorker"; 
	public static final String TAG = "ARO:UdpDataReaderWorker";
	private final UDPPacketFactory udpPacketFactory = UDPPacketFactory.getInstance();
	private final UdpDataReaderDebugHelperBase udpDataReaderDebugHelper = UdpDataReaderDebugHelperFactory.getInstance().get();
	
	public UdpDataReaderWorker(UdpSession session) {
		super(SUPER_TAG, session);
	}

	
	@Override
	protected void processSocketData() throws IOException, NotYetConnectedException {  
		DatagramChannel socketChannel = mSession.getChannel();
		IPHeader oIPHeader = mSession.getLastIPheader();
		UDPHeader udpHeader = mSession.getLastHeader();

		int count;
		
		while (true) {               
			byteBuffer.clear();
			count = socketChannel.read(byteBuffer);
			// Zero means no datagram is waiting and a negative count means end of stream; either
			// ends this pass.
			if (count <= 0) {                   
				break;
			}  
			
			byteBuffer.limit(count);
			byteBuffer.flip();
			// Gets the backing array and count, so only bytes 0 to count-1 from this read are
			// used.
			Packet responsePacket = udpPacketFactory.createResponsePacket(oIPHeader, udpHeader, byteBuffer.array(),  count);
			
			// The total is raised before the debug call so the logged total includes this packet.
			mSession.totalBytesAddedForSendingToClient += responsePacket.length;
			udpDataReaderDebugHelper.processSocketData(TAG, mSession, responsePacket);
			mSocketData.sendDataRecieved(mSession, responsePacket);
		}
		
	}

	@Override
	public String getType() {
		return TAG;
	}

}
