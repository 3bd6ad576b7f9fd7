/*
 * Base Runnable that runs one round of socket I/O for a session on a thread pool. submit sets the
 * busy flag before queueing, so isBusy reports true while the task waits and runs. run stamps the
 * session's last-accessed time, calls processSocketData, which subclasses override, and logs
 * failures by type. Only a general IOException also resets the session connection. The busy flag
 * is cleared once run finishes, whatever was thrown.
 */
package com.valrelor.arotcpcollector.session;

import android.util.Log;

import com.valrelor.arotcpcollector.socket.SocketData;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NotYetConnectedException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import nielsen.metersdk.localvpn.util.CrashlyticsUtil;
import nielsen.metersdk.localvpn.util.ThreadCache;

public class SocketDataWorker<SessionT extends Session> implements Runnable {
	private static final String TAG = "BRO:SocketDataWorker";
	
	protected final String ADDED_PACKET_FOR_SENDING_TO_CLIENT = " Added packet for sending to client";

	protected final SocketData mSocketData = SocketData.getInstance();
	protected final SessionT mSession;
	/**
	 * 65535 bytes is the largest IPv4 total length; this buffer belongs to the worker and is
	 * reused on each run.
	 */
	protected final ByteBuffer byteBuffer = ByteBuffer.allocate(65535);
	/**
	 * volatile so the pool thread's update is seen by whichever thread polls isBusy.
	 */
	private volatile boolean mIsBusy;

	protected SocketDataWorker(SessionT session) {
		mSession = session;
	}

	public void set(){
		mIsBusy = false;
	}

	@Override
	public void run() {
		try {
			mIsBusy = true;
			mSession.setLastAccessed(System.currentTimeMillis());
			processSocketData();
		} catch (NotYetConnectedException e) {
			StringBuilder sb = ThreadCache.getInstance().getThreadSession().stringBuilder;
			Log.e(TAG, "NotYetConnectedException" + mSession.getMessage(sb), e);
		} catch (ClosedChannelException e) {
			StringBuilder sb = ThreadCache.getInstance().getThreadSession().stringBuilder;
			Log.e(TAG, "ClosedChannelException" + mSession.getMessage(sb), e);
		} catch (IOException e) {
			StringBuilder sb = ThreadCache.getInstance().getThreadSession().stringBuilder;
			Log.e(TAG, "IOException" + mSession.getMessage(sb), e);
			mSession.resetConnection();
		} catch (Exception e) {
			StringBuilder sb = ThreadCache.getInstance().getThreadSession().stringBuilder;
			CrashlyticsUtil.getInstance().e(TAG, "Exception" + mSession.getMessage(sb), e);
		}

		mIsBusy = false;
	}

	/**
	 * Default only reports that nothing is implemented; reader and writer subclasses supply the
	 * actual I/O.
	 */
	protected void processSocketData() throws IOException {
		CrashlyticsUtil.getInstance().e(TAG, "Not Implemented", new Exception());
	}

	public boolean isBusy() {
		return mIsBusy;
	}

	/**
	 * If the pool rejects the task, the exception is only reported and the busy flag set above
	 * stays true.
	 */
	public void submit(ThreadPoolExecutor threadPoolExecutor) {
		mIsBusy = true;

		try {
			threadPoolExecutor.execute(this);
		} catch (RejectedExecutionException e) {
			CrashlyticsUtil.getInstance().e(TAG, "Exception", e);
		}
	}
}
