package com.valrelor.arotcpcollector;

import com.valrelor.arotcpcollector.session.Session;

import nielsen.metersdk.localvpn.session.stream.SessionStreamBase;

/**
 * Makes the streams that SessionStreamCache hands out.
 */
public class SessionStreamFactoryBase {
    public SessionStreamBase create(Session session) {
        return new SessionStream();
    }
}
