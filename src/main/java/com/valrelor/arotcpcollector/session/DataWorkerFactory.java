/*
 * Creates a session's reader and writer workers; this base returns null for both.
 */
package com.valrelor.arotcpcollector.session;

public class DataWorkerFactory
{
	public SocketDataWorker createReader(Session session) {
		return null;
	}
	
	public SocketDataWorker createWriter(Session session) {
		return null;
	}
}
