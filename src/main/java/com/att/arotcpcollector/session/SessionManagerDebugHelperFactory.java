/*
 * Decides once, when the class is initialised, which debug helper every SessionManager shares: the
 * logging SessionManagerDebugHelper if SessionBase.DEBUG is true, otherwise the no-op base. get
 * returns that same object every time.
 */
package com.att.arotcpcollector.session;

import nielsen.metersdk.localvpn.session.SessionBase;

public class SessionManagerDebugHelperFactory
{
    private static final SessionManagerDebugHelperFactory instance =
        new SessionManagerDebugHelperFactory();
    private final SessionManagerDebugHelperBase sessionManagerDebugHelper;

    public static SessionManagerDebugHelperFactory getInstance()
    {
        return instance;
    }

    private SessionManagerDebugHelperFactory()
    {
        if (SessionBase.DEBUG)
        {
            sessionManagerDebugHelper = new SessionManagerDebugHelper();
        }
        else
        {
            sessionManagerDebugHelper = new SessionManagerDebugHelperBase();
        }
    }

    public SessionManagerDebugHelperBase get()
    {
        return sessionManagerDebugHelper;
    }
}
