/*
 * Represents one UDP flow as a Session over a DatagramChannel, with its behaviour delegated to the
 * state object held in mState. initStates starts every session in UdpStateListen. Packet handling,
 * close, reset and timeout checks all pass through the current state, which receives this session.
 * clear rebuilds three debug ids from the session name, and selection-key events go to the
 * SelectorManager's UDP handler.
 */
package com.att.arotcpcollector.session.udp;

import com.att.arotcpcollector.session.SelectorManager;
import com.att.arotcpcollector.session.SendingStreamFactory;
import com.att.arotcpcollector.session.Session;
import com.att.arotcpcollector.session.SessionManager;
import com.att.arotcpcollector.session.SessionState;
import com.att.arotcpcollector.session.UdpDataWorkerFactory;
import com.att.arotcpcollector.session.udp.state.UdpStateClosed;
import com.att.arotcpcollector.session.udp.state.UdpStateEstablished;
import com.att.arotcpcollector.session.udp.state.UdpStateListen;
import com.solderia.att.arocollector.ip.IPHandler;
import com.solderia.att.arocollector.ip.IPHeader;
import com.galvotec.att.arocollector.Packet;
import com.galvotec.att.arocollector.TransportHeader;
import com.galvotec.att.arocollector.tcp.PacketHeaderException;
import com.galvotec.att.arocollector.udp.UDPHeader;
import com.galvotec.att.arocollector.udp.UDPPacketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;

import nielsen.metersdk.localvpn.util.ThreadCache;

public class UdpSession extends Session<UdpSession, DatagramChannel, UDPHeader> {
	
	private static final String SUPER_TAG = "ARO:UdpSession:Session"; 
	public static final String TAG = "ARO:UdpSession";
	
	/**
	 * Debug labels of the form "<session name>[<state>]", set only by clear and read through the
	 * getters; null until clear has run.
	 */
	private String udpClosedId, udpListenId, udpEstablishedId;
	
	
	public UdpSession(long sessionId, IPHandler handler, InetAddress sourceAddress, int sourcePort,
			InetAddress destinationAddress, int destinationPort, ThreadCache.ThreadSession threadSession) { 
		super(SUPER_TAG, sessionId, handler, sourceAddress, sourcePort, destinationAddress, destinationPort, 
				SendingStreamFactory.getInstance(), UdpDataWorkerFactory.getInstance(), threadSession);     
	}
	
	@Override
	public void clear(ThreadCache.ThreadSession threadSession) {
		SessionState UDP_STATE_LISTEN   = UdpStateListen.getInstance();
		SessionState UDP_STATE_CLOSED   = UdpStateClosed.getInstance();
		
		String sessionName = getSessionName();
		// One per-thread builder serves all three ids, so it is emptied before each; toString
		// copies the text out before the next reuse.
		StringBuilder stringBuilder = threadSession.stringBuilder;
		stringBuilder.delete(0, stringBuilder.length());
		stringBuilder.append(sessionName);
		stringBuilder.append('[');
		stringBuilder.append(UDP_STATE_LISTEN.getState());
		stringBuilder.append(']');
		udpListenId  = stringBuilder.toString();
		
		stringBuilder.delete(0, stringBuilder.length());
		stringBuilder.append(sessionName);
		stringBuilder.append('[');
		stringBuilder.append(UdpStateEstablished.getInstance().getState());
		stringBuilder.append(']');
		udpEstablishedId  = stringBuilder.toString();
		
		stringBuilder.delete(0, stringBuilder.length());
		stringBuilder.append(sessionName);
		stringBuilder.append('[');
		stringBuilder.append(UDP_STATE_CLOSED.getState());
		stringBuilder.append(']');
		udpClosedId  = stringBuilder.toString();
	}

	@Override
	protected boolean isChannelConnected(Channel channel) {   
		DatagramChannel connectedChannel = (DatagramChannel)channel;
		// A null channel raises a RuntimeException instead of returning "not connected"; the open
		// and registered checks below do the same.
		if (connectedChannel == null) {
			throw new RuntimeException();
		}
		return connectedChannel.isConnected();
	}

	@Override
	protected boolean isChannelOpen(Channel channel) { 
		DatagramChannel openChannel = (DatagramChannel)channel;
		if (openChannel == null) {
			throw new RuntimeException();
		}
		return openChannel.isOpen();
	}

	@Override
	protected boolean isChannelRegistered(Channel channel) throws RuntimeException { 
		DatagramChannel registeredChannel = (DatagramChannel)channel;
		if (registeredChannel == null) {
			throw new RuntimeException();
		}
		return registeredChannel.isRegistered();

	}
	
	
	@Override
	protected boolean isChannelConnectionPending(Channel channel) throws RuntimeException {
		DatagramChannel connectedChannel = (DatagramChannel)channel;
		if (connectedChannel == null) {
			throw new RuntimeException();
		}
		// A datagram channel has no connect handshake to wait on, so after the null check this
		// always answers false.
		return false;

	}
	
	@Override
	protected void initStates() {
		// Every new session begins in LISTEN; later transitions happen inside the state objects.
		mState = UdpStateListen.getInstance();	
	}	
	
	

	@Override
	public boolean isConnectionClosed() {
		SessionState UDP_STATE_CLOSED   = UdpStateClosed.getInstance();
		// Closed only while the current state reports the same getState() value as the
		// UdpStateClosed singleton.
		return mState.getState() == UDP_STATE_CLOSED.getState();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <HeaderT extends TransportHeader> HeaderT createTransportHeader(byte[] packetData, int dataOffset, IPHeader oIPHeader) throws PacketHeaderException {
		// Parses the UDP header starting at dataOffset and also passes the IP header length. The
		// cast is unchecked, so a caller expecting another header type fails only when it uses the
		// result.
		return (HeaderT) UDPPacketFactory.getInstance().createUDPHeader(packetData, dataOffset, oIPHeader.getIPHeaderLength());
	}
	
	
	@Override
	protected void handlePacket(Packet packet, IPHeader oIPHeader, UDPHeader udpHeader, ThreadCache.ThreadSession thdSession) {
		mState.handlePacket(this, packet, oIPHeader, udpHeader, thdSession);
	}

	
	@Override
	public void processSelectionKey(SelectorManager selectorManager, SessionManager sessionManager, SelectionKey selectionKey,ThreadCache.ThreadSession thdSession) throws IOException {
		// Passes the session manager, key and this session on; the thread session is not used on
		// the UDP path.
		selectorManager.processUDPSelectionKey(sessionManager, selectionKey, this);
	}

    @Override
    public void closeConnection() {
    	mState.closeConnection(this);
	}

	@Override
	public void resetConnection(String logId) {
		mState.resetConnection(this, logId);
	}

	@Override
	protected void checkStateTimeout() {
		mState.checkStateTimeout(this);
	}
	
	@Override
	public int getProtocol() {
		// 17 is the IP protocol number assigned to UDP.
		return 17;
	}
	
	public String getUdpClosedId() {
		return udpClosedId;
	}
	
	public String getUdpListenId() {
		return udpListenId;
	}
	
	public String getUdpEstablishedId() {
		return udpEstablishedId;
	}
	

	@Override
	public String getType() {
		return TAG;
	}

}
