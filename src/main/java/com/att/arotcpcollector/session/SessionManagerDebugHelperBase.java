/*
 * Supplies the debug hooks used when debugging is off, each doing nothing;
 * SessionManagerDebugHelper overrides them to log. SessionManager passes the two public prefixes
 * back into logSession.
 */
package com.att.arotcpcollector.session;

import java.util.List;

public class SessionManagerDebugHelperBase
{
    public final String REMOVE_CLOSED_SESSION = "removeClosedSessions - SessionLog: ";
    public final String LOG_ALL_SESSIONS = "logAllSessions - SessionLog: ";

    public void createSession(String tag, Session session)
    {

    }

    public void removeClosedSessions(String tag, int total)
    {

    }

    public void logSession(String tag, Session session, String msg)
    {

    }

    public void logAllSessions(String tag, List<Session> sessionArrayList)
    {

    }

    public void closeAllSessions(String tag, List<Session> sessionArrayList)
    {

    }

    public void close(String tag, Session session)
    {

    }

    public void logCaches(int index)
    {

    }
}
