/*
 * Hands out lock-logging objects by name: with SessionBase.DEBUG set, each create call makes a new
 * DebugLockLogging tagged with that name; otherwise every caller shares the single LOCK_LOGGING
 * instance.
 */
package com.solderia.att.arocollector.util;

import nielsen.metersdk.localvpn.session.SessionBase;

public class LockLoggingFactory {
    //----------------------------------------------------------------------------------------------
    private static final LockLoggingFactory instance = new LockLoggingFactory();

    //----------------------------------------------------------------------------------------------
    public static LockLoggingFactory getInstance() {
        return instance;
    }

    //----------------------------------------------------------------------------------------------
    public final LockLoggingBase LOCK_LOGGING = new LockLoggingBase();

    //----------------------------------------------------------------------------------------------
    public LockLoggingBase create(final String name) {
        final LockLoggingBase lockLogging;
        if (SessionBase.DEBUG) {
            lockLogging = new DebugLockLogging(name);
        }
        else {
            // The name is unused here, so all non-debug locks share one stateless object.
            lockLogging = LOCK_LOGGING;
        }
        return lockLogging;
    }
}
