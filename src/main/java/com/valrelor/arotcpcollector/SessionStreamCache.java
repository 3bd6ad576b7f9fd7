package com.valrelor.arotcpcollector;

import com.valrelor.arotcpcollector.session.Session;
import com.valrelor.arotcpcollector.session.SessionStreamManager;

import nielsen.metersdk.localvpn.session.stream.SessionStreamBase;

/**
 * Pool of session streams. A stream handed out is registered with SessionStreamManager until it
 * comes back. The NIO thread and the network listener both take and return streams, so every call
 * holds this cache's lock.
 */
public class SessionStreamCache extends ListCache<SessionStreamBase> {
    private static final String TAG = "BRO:SessionStreamCache";
    private static final int MAX_SIZE = 200;

    private static final SessionStreamCache instance = new SessionStreamCache();

    public static SessionStreamCache getInstance() {
        return instance;
    }

    private final SessionStreamFactoryBase sessionStreamFactory = new SessionStreamFactoryBase();
    private final SessionStreamManager sessionStreamManager = SessionStreamManager.getInstance();

    private SessionStreamCache() {
        super(TAG, MAX_SIZE);
    }

    /**
     * A stream for the session, counting from zero.
     */
    public synchronized SessionStreamBase get(Session session) {
        SessionStreamBase sessionStream = super.get(session);
        if (sessionStream instanceof SessionStream) {
            ((SessionStream) sessionStream).mSession = session;
        }
        sessionStreamManager.Add(sessionStream);
        return sessionStream;
    }

    @Override
    public synchronized void release(SessionStreamBase sessionStream) {
        sessionStreamManager.Remove(sessionStream);
        sessionStream.totalPackets = 0;
        if (sessionStream instanceof SessionStream) {
            ((SessionStream) sessionStream).mSession = null;
        }
        super.release(sessionStream);
    }

    @Override
    protected SessionStreamBase getNew(Object session) {
        return sessionStreamFactory.create((Session) session);
    }

    @Override
    public synchronized String toString(StringBuilder sb) {
        return super.toString(sb);
    }
}
