package com.valrelor.arotcpcollector.util;

import android.util.Log;

import nielsen.metersdk.localvpn.util.AndroidConstants;
import nielsen.metersdk.localvpn.util.ThreadCache;
import nielsen.metersdk.localvpn.util.ThreadCache.ThreadSession;

/**
 * Debug-only timing of a lock. The counts are shared by all threads using this instance, while the
 * before and start times are kept per thread in its ThreadSession.
 */
public class DebugLockLogging extends LockLoggingBase
{
    private static final String LOCK = "Lock:";
    private final AndroidConstants androidConstants = AndroidConstants.getInstance();

    private final String TOO_MANY_LOCKS = "TooManyLocks: ";
    private final String tag;

    /**
     * Threads between before() and start(); totalLocks counts those between start() and end().
     */
    private int totalWaiting;
    private int totalLocks;
    private final Object waitingLock = new Object();
    private final String BEFORE = "before: ";
    private final String TOTAL_WAITING = " total waiting: ";
    private final String DURATION = " duration: ";

    public DebugLockLogging(final String tag)
    {
        this.tag = new StringBuilder().append(LOCK).append(tag).toString();
    }

    @Override
    public void before()
    {
        final int waiting;
        synchronized(waitingLock)
        {
            waiting = ++totalWaiting;
        }
        final ThreadSession threadSession = ThreadCache.getInstance().getThreadSession();
        threadSession.beforeTime = System.currentTimeMillis();

        // Logged only when another thread is already waiting.
        if(waiting > 1)
        {
            final StringBuilder stringBuilder = threadSession.stringBuilder;
            stringBuilder.delete(0, stringBuilder.length());
            Log.d(tag, stringBuilder.append(BEFORE).append(threadSession.beforeTime).append(TOTAL_WAITING).append(waiting).toString());
        }
    }

    @Override
    public void start()
    {
        final ThreadSession threadSession = ThreadCache.getInstance().getThreadSession();
        synchronized(waitingLock)
        {
            totalWaiting--;
        }
        final long now = System.currentTimeMillis();
        // Depends on before() having run earlier on the same thread, since beforeTime is per
        // thread.
        final long timeSpentWaitingForLock = (now - threadSession.beforeTime);
        threadSession.startTime = now;
        totalLocks++;

        // More than one holder at a time is logged as an error with a stack trace.
        if(totalLocks > 1)
        {
            final StringBuilder stringBuilder = threadSession.stringBuilder;
            stringBuilder.delete(0, stringBuilder.length());
            Log.e(tag, stringBuilder.append(TOO_MANY_LOCKS).append(totalLocks).toString(), new Exception());
        }

        // Waits longer than 4 ms are logged.
        if(timeSpentWaitingForLock > 4) {
            final StringBuilder stringBuilder = threadSession.stringBuilder;
            stringBuilder.delete(0, stringBuilder.length());
            Log.d(tag, stringBuilder.append("onStart").append(' ').append(now).append(DURATION).append(timeSpentWaitingForLock).toString());
        }
    }

    @Override
    public void end()
    {
        // Default limit is 100 ms.
        end(100);
    }

    @Override
    public void end(int timeLimit)
    {
        final ThreadSession threadSession = ThreadCache.getInstance().getThreadSession();
        final StringBuilder stringBuilder = threadSession.stringBuilder;
        final long now = System.currentTimeMillis();
        // Example: start 1000, now 1150 gives 150, which is above 100, so it is logged.
        long duration = (now - threadSession.startTime);
        if(duration > timeLimit)
        {
            stringBuilder.delete(0, stringBuilder.length());
            Log.e(tag, stringBuilder
                    .append("onStop").append(' ').append(threadSession.startTime)
                    .append('/').append(now).append(DURATION).append(duration).toString(),
                new Exception()
            );
        }
        // Runs whether or not anything was logged; each start() needs exactly one end().
        totalLocks--;
    }
}
