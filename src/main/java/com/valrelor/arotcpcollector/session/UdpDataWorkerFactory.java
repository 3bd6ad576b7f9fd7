/*
 * Singleton factory that makes UDP reader and writer workers. Each method casts the session to
 * UdpSession, so a session of any other type throws ClassCastException.
 */
package com.valrelor.arotcpcollector.session;

import com.valrelor.arotcpcollector.session.udp.UdpDataReaderWorker;
import com.valrelor.arotcpcollector.session.udp.UdpDataWriterWorker;
import com.valrelor.arotcpcollector.session.udp.UdpSession;

public class UdpDataWorkerFactory extends DataWorkerFactory {
	private static final UdpDataWorkerFactory instance = new UdpDataWorkerFactory();

	public static UdpDataWorkerFactory getInstance() {
		return instance;
	}

	@Override
	public SocketDataWorker createReader(Session session){
		return new UdpDataReaderWorker((UdpSession) session);
	}

	@Override
	public SocketDataWorker createWriter(Session session){
		return new UdpDataWriterWorker((UdpSession) session);
	}
}
