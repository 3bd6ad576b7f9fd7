/*
 * Eagerly created singleton factory that ignores the session it is given. Every create call
 * returns a new NullSessionStream, so each session gets its own do-nothing stream.
 */
package com.valrelor.arotcpcollector;

import com.valrelor.arotcpcollector.session.Session;

import nielsen.metersdk.localvpn.session.stream.SessionStreamBase;

public class NullSessionStreamFactory extends SessionStreamFactoryBase{

    private static final NullSessionStreamFactory instance = new NullSessionStreamFactory();
    public static NullSessionStreamFactory getInstance() {
        return instance;
    }
    @Override
    public SessionStreamBase create(Session session) {
        return new NullSessionStream();
    }
}
