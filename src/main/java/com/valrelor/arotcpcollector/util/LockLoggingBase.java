package com.valrelor.arotcpcollector.util;

/**
 * All hooks do nothing, so callers can call them whether or not debug logging is on.
 */
public class LockLoggingBase
{

    public void before()
    {

    }

    public void start()
    {

    }

    public void end()
    {

    }
    public void end(int timeLimit){

    }
}
