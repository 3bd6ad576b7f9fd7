/*
 * Logs timing and overlap problems around a lock when each thread calls before() ahead of
 * acquiring it, start() once it holds it, and end() on release. Per-thread timestamps and a
 * reusable StringBuilder live in the ThreadSession from ThreadCache, so each thread's wait and
 * hold times are measured separately. totalWaiting and totalLocks are counters shared by all
 * threads using the same instance. before() reports contention, start() reports long waits and
 * more than one holder, and end() reports holds over a limit.
 */
package com.solderia.att.arocollector.util;

import android.util.Log;

import nielsen.metersdk.localvpn.util.AndroidConstants;
import nielsen.metersdk.localvpn.util.ThreadCache;

public class DebugLockLogging extends LockLoggingBase {
    private final AndroidConstants androidConstants = AndroidConstants.getInstance();

    private static final String LOCK = "Lock:";

    private final String TOO_MANY_LOCKS = "TooManyLocks: ";
    private final String BEFORE = "before: ";
    private final String TOTAL_WAITING = " total waiting: ";
    private final String DURATION = " duration: ";

    /**
     * Threads between start() and end(); a value above one means two holders overlapped.
     */
    private int totalLocks;
    /**
     * Threads that have called before() but not yet start().
     */
    private int totalWaiting;
    private final String tag;

    public DebugLockLogging(final String name) {
        tag = LOCK + name;
        Log.d(tag, tag);
    }

    @Override
    public void before() {
        final int waiting;
        synchronized (this) {
            waiting = ++totalWaiting;
        }
        final ThreadCache.ThreadSession threadSession = ThreadCache.getInstance().getThreadSession();
        final long beforeTime = threadSession.beforeTime = System.currentTimeMillis();
        // Logged only when another thread is also waiting; a count of 2 means one other thread
        // sits between before() and start().
        if (waiting > 1) {
            final StringBuilder stringBuilder = threadSession.stringBuilder;
            stringBuilder.delete(0, stringBuilder.length());
            Log.d(tag, stringBuilder.append(BEFORE).append(beforeTime).append(TOTAL_WAITING).append(waiting).toString());
        }
    }

    @Override
    public void start() {
        final ThreadCache.ThreadSession threadSession = ThreadCache.getInstance().getThreadSession();
        synchronized (this) {
            --totalWaiting;
        }
        final long currentTime = System.currentTimeMillis();
        final long duration = currentTime - threadSession.beforeTime;
        threadSession.startTime = currentTime;
        ++totalLocks;
        // A count of 2 means start() ran before an earlier holder's end(); the attached Exception
        // records this thread's stack.
        if (totalLocks > 1 || totalLocks < 0) {
            final StringBuilder stringBuilder = threadSession.stringBuilder;
            stringBuilder.delete(0, stringBuilder.length());
            Log.e(tag, stringBuilder.append(TOO_MANY_LOCKS).append(totalLocks).toString(), new Exception());
        }

        // Waits of 5 ms or more are logged, since duration is a whole number of milliseconds.
        if (duration > 4) {
            final StringBuilder stringBuilder = threadSession.stringBuilder;
            stringBuilder.delete(0, stringBuilder.length());
            Log.d(tag, stringBuilder.append(androidConstants.START).append(' ').append(currentTime).append(DURATION).append(duration).toString());
        }
    }

    @Override
    public void end() {
        // With the default limit, a hold of 101 ms or more is logged with a stack trace.
        end(100);
    }

    @Override
    public void end(final int duration) {
        final ThreadCache.ThreadSession threadSession = ThreadCache.getInstance().getThreadSession();
        final StringBuilder stringBuilder = threadSession.stringBuilder;

        final long timeStamp = System.currentTimeMillis();
        final long lockTime = timeStamp - threadSession.startTime;
        if (lockTime > duration) {
            stringBuilder.delete(0, stringBuilder.length());
            Log.e(tag, stringBuilder.append(androidConstants.STOP).append(' ').append(threadSession.startTime).append('/').append(timeStamp).append(DURATION).append(lockTime).toString(), new Exception());
        }
        // Decremented whether or not anything was logged, so the next start() sees the true count.
        --totalLocks;
    }
}
