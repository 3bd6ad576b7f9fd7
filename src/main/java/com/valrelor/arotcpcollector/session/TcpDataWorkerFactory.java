/*
 * Singleton factory that makes TCP reader and writer workers. Each method casts the session to
 * TcpSession, so a session of any other type throws ClassCastException.
 */
package com.valrelor.arotcpcollector.session;

import com.valrelor.arotcpcollector.session.tcp.TcpDataReaderWorker;
import com.valrelor.arotcpcollector.session.tcp.TcpDataWriterWorker;
import com.valrelor.arotcpcollector.session.tcp.TcpSession;

public class TcpDataWorkerFactory extends DataWorkerFactory {
	private static final TcpDataWorkerFactory instance = new TcpDataWorkerFactory();

	public static TcpDataWorkerFactory getInstance() {
		return instance;
	}

	@Override
	public SocketDataWorker createReader(Session session){
		return new TcpDataReaderWorker((TcpSession) session);
	}

	@Override
	public SocketDataWorker createWriter(Session session){
		return new TcpDataWriterWorker((TcpSession) session);
	}
}
