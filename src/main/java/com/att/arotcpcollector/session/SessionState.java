/*
 * Base for one state of a session's state machine, typed by session and transport header.
 * handlePacket records the packet's size and headers on the session, then passes the packet to
 * onHandlePacket, or resets the connection if the IP header's handler does not match. moveToState
 * changes state under the session's state lock, running exitState on the current state and then
 * enterState on the next, which stamps the entry time at that state's index. Subclasses supply
 * onHandlePacket, resetConnection, getId and getIndex; the base versions only report an error.
 */
package com.att.arotcpcollector.session;

import com.solderia.att.arocollector.ip.IPHeader;
import com.galvotec.att.arocollector.Packet;
import com.galvotec.att.arocollector.TransportHeader;
import com.galvotec.att.arocollector.socket.SocketData;

import java.util.concurrent.locks.ReentrantLock;

import nielsen.metersdk.localvpn.util.CrashlyticsUtil;
import nielsen.metersdk.localvpn.util.ThreadCache;

public class SessionState<SessionT extends Session, HeaderT extends TransportHeader>
{
	protected final static long MSL_TIMEOUT = 15000L;
	protected final static long MSL_TIMEOUT_2 = 30000L;
	private final int INVALID_TIMEOUT = -1;

	protected final String mName;
	/**
	 * The state that closeConnection moves the session to.
	 */
	protected final SessionState<SessionT, HeaderT> mClosed;
	protected final SocketData mSocketData = SocketData.getInstance();
	protected final SessionStateDebugHelperBase sessionStateDebugHelper =
		SessionStateDebugHelperFactory.getInstance().get();

	private final String tag;
	private static String TAG = "SessionState";

	/**
	 * Builds the tag as prefix followed by "SessionState" in the thread's shared builder, clearing
	 * whatever it held.
	 */
	public SessionState(String prefix, String name, SessionState<SessionT, HeaderT> closed)
	{
		final StringBuilder stringBuilder = ThreadCache.getInstance().getThreadSession().stringBuilder;

		stringBuilder.delete(0, stringBuilder.length());
		stringBuilder.append(prefix);
		stringBuilder.append(TAG);

		tag = stringBuilder.toString();

		mName = name;
		mClosed = closed;
	}

	public final void handlePacket(SessionT session, Packet packet, IPHeader ipHeader, HeaderT tcpHeader,
								   ThreadCache.ThreadSession threadSession)
	{
		session.lastPacketFromVpnInterfaceSize = packet.length;

		session.setLastHeaders(ipHeader, tcpHeader, threadSession);

		// The headers are stored before this check, so even a rejected packet updates the
		// session's last headers.
		if (ipHeader.handler.isSame(ipHeader))
		{
			onHandlePacket(session, packet, ipHeader, tcpHeader);
		}
		else
		{
			sessionStateDebugHelper.handleInvalidPacket(session, tag, ipHeader);

			resetConnection(session, tag);
		}
	}

	public void onHandlePacket(SessionT session, Packet packet, IPHeader ipHeader, HeaderT tcpHeader)
	{
		CrashlyticsUtil.getInstance().e(tag, "Not Implemented",
			new Exception());
	}

	public void closeConnection(SessionT session)
	{
		sessionStateDebugHelper.closeConnection(session, tag, this);
		moveToState(session, mClosed);
	}

	public void resetConnection(SessionT session, String string)
	{
		CrashlyticsUtil.getInstance().e(tag, "Not Implemented",
			new Exception());
	}

	public String getId(SessionT session)
	{
		CrashlyticsUtil.getInstance().e(tag, "Not Implemented",
			new Exception());
		return null;
	}

	public String getState()
	{
		return mName;
	}

	public void checkStateTimeout(SessionT session)
	{
		onStateTimeout(session);
	}

	protected void onStateTimeout(SessionT session)
	{
		sessionStateDebugHelper.onStateTimeout(session, tag, this);
	}

	public boolean isStateTimeoutEnabled()
	{
		// The base getStateTimeout returns -1, so the timeout is off unless a subclass returns
		// another value.
		return getStateTimeout() != INVALID_TIMEOUT;
	}

	public long getStateTimeout()
	{
		return INVALID_TIMEOUT;
	}

	protected void enterState(SessionT session)
	{
		sessionStateDebugHelper.enterState(session, tag, this);
		// Relies on the subclass's getIndex returning a valid slot in mEnterStateTime.
		session.mEnterStateTime[getIndex()] = System.currentTimeMillis();
	}

	protected void exitState()
	{

	}

	protected void moveToState(SessionT session, SessionState nextState)
	{
		sessionStateDebugHelper.moveToState(session, tag, this, nextState);

		final ReentrantLock lock = session.getStateLock();

		// Can't handle moving to null event safely
		if ((nextState != null) && (this != nextState))
		{
			// If another thread holds the state lock, the transition is dropped rather than
			// retried.
			if (lock.tryLock())
			{
				try
				{
					exitState();
					session.setState(nextState);
					nextState.enterState(session);
				}
				finally
				{
					lock.unlock();
				}
			}
		}
	}

	public int getIndex()
	{
		CrashlyticsUtil.getInstance().e(tag, "Not Implemented",
			new Exception());
		return -1;
	}

	@Override
	public String toString()
	{
		return mName;
	}
}
