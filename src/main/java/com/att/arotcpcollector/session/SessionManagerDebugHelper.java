/*
 * Writes debug log lines for SessionManager events when the factory picks this helper. Each method
 * clears the calling thread's shared StringBuilder from ThreadCache, appends a fixed prefix and
 * one value, and logs the text under the caller's tag. Any text the caller left in that builder is
 * lost.
 */
package com.att.arotcpcollector.session;

import android.util.Log;

import com.solderia.att.arocollector.session.SessionStrings;

import java.util.List;

import nielsen.metersdk.localvpn.util.ThreadCache;

public class SessionManagerDebugHelper extends SessionManagerDebugHelperBase
{
    private final String REMOVE_CLOSED_SESSION_TOTAL = "removeClosedSessions - current total: ";
    private final String CREATE_SESSION = "createSession - with key: ";
    private final String CLOSE_ALL_SESSIONS_SIZE = "closeAllSessions() sessionsSize=";
    private final String LOG_ALL_SESSIONS_SIZE = "logAllSessions() - SessionLog: sessionsSize=";
    private final SessionStrings sessionStrings = SessionStrings.getInstance();
    private final SessionTrackerUtil sessionTrackerUtil = SessionTrackerUtil.getInstance();
    /**
     * Last total reported by removeClosedSessions; it starts at 0, so a first sweep over an empty
     * list logs nothing.
     */
    private int lastSessionTotal;

    public SessionManagerDebugHelper()
    {

    }

    @Override
    public void createSession(String tag, Session session)
    {
        final ThreadCache.ThreadSession threadSession = ThreadCache.getInstance().getThreadSession();
        final StringBuilder stringBuilder = threadSession.stringBuilder;

        stringBuilder.delete(0, stringBuilder.length());

        stringBuilder.append(CREATE_SESSION);

        stringBuilder.append(session.getSessionKey());

        Log.d(tag, stringBuilder.toString());
    }

    @Override
    public void removeClosedSessions(String tag, int total)
    {
        // Logs only when the count changes. For example, totals 5, 5, 4 produce two lines, so
        // repeated sweeps at a steady size stay quiet.
        if (lastSessionTotal != total)
        {
            lastSessionTotal = total;
            final ThreadCache.ThreadSession threadSession = ThreadCache.getInstance().getThreadSession();
            final StringBuilder stringBuilder = threadSession.stringBuilder;

            stringBuilder.delete(0, stringBuilder.length());

            stringBuilder.append(REMOVE_CLOSED_SESSION_TOTAL);

            stringBuilder.append(total);

            Log.d(tag, stringBuilder.toString());
        }
    }

    @Override
    public void logSession(String tag, Session session, String msg)
    {
        final ThreadCache.ThreadSession threadSession = ThreadCache.getInstance().getThreadSession();
        final StringBuilder stringBuilder = threadSession.stringBuilder;
        // getMessage is given the same shared builder, so its result is captured before the
        // builder is cleared and refilled.
        final String sessionMessage = session.getMessage(stringBuilder);

        stringBuilder.delete(0, stringBuilder.length());

        stringBuilder.append(msg);
        stringBuilder.append(sessionMessage);

        Log.d(tag, stringBuilder.toString());
    }

    @Override
    public void logAllSessions(String tag, List<Session> sessionArrayList)
    {
        final ThreadCache.ThreadSession threadSession = ThreadCache.getInstance().getThreadSession();
        final StringBuilder stringBuilder = threadSession.stringBuilder;

        stringBuilder.delete(0, stringBuilder.length());

        stringBuilder.append(LOG_ALL_SESSIONS_SIZE);

        stringBuilder.append(sessionArrayList.size());

        Log.d(tag, stringBuilder.toString());
    }

    @Override
    public void closeAllSessions(String tag, List<Session> sessionArrayList)
    {
        final ThreadCache.ThreadSession threadSession = ThreadCache.getInstance().getThreadSession();
        final StringBuilder stringBuilder = threadSession.stringBuilder;

        stringBuilder.delete(0, stringBuilder.length());

        stringBuilder.append(CLOSE_ALL_SESSIONS_SIZE);
        stringBuilder.append(sessionArrayList.size());
        Log.d(tag, stringBuilder.toString());
    }

    @Override
    public void close(String tag, Session session)
    {
        final ThreadCache.ThreadSession threadSession = ThreadCache.getInstance().getThreadSession();
        final StringBuilder stringBuilder = threadSession.stringBuilder;

        // getMessage uses the same shared builder, which is then cleared; the logged line uses
        // only the session name.
        session.getMessage(stringBuilder);
        stringBuilder.delete(0, stringBuilder.length());

        Log.d(tag, ":close channel: " + session.getSessionName());
    }

    @Override
    public void logCaches(int index)
    {
        // Delegates to SessionTrackerUtil, passing the index through unchanged.
        sessionTrackerUtil.logCaches(index);
    }
}
