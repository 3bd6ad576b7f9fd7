package com.valrelor.arotcpcollector.util;

import com.valrelor.arotcpcollector.DebugHelper;

public class LockLoggingFactory
{
    private static final LockLoggingFactory instance = new LockLoggingFactory();

    /**
     * Shared no-op instance, returned for every tag when debug is off.
     */
    public final LockLoggingBase LOCK_LOGGING = new LockLoggingBase();

    public static LockLoggingFactory getInstance()
    {
        return instance;
    }

    /**
     * With debug on, each call builds a new instance with its own counts and a "Lock:" tag prefix.
     */
    public LockLoggingBase create(final String tag)
    {
        LockLoggingBase lockLoggingBase;
        if(DebugHelper.DEBUG)
        {
            lockLoggingBase = new DebugLockLogging(tag);
        }
        else
        {
            lockLoggingBase = LOCK_LOGGING;
        }

        return lockLoggingBase;
    }
}
