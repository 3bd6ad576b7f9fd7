/*
 * Defines the lock-timing hooks before, start, end and end(duration) with empty bodies, so callers
 * can invoke them with no effect while DebugLockLogging overrides them to log timings.
 */
package com.solderia.att.arocollector.util;

public class LockLoggingBase {

    //----------------------------------------------------------------------------------------------
    public void before() {
    }

    //----------------------------------------------------------------------------------------------
    public void start() {
    }

    //----------------------------------------------------------------------------------------------
    public void end() {
    }

    //----------------------------------------------------------------------------------------------
    public void end(final int duration) {
    }

}
