package com.valrelor.arotcpcollector;

import com.valrelor.arotcpcollector.session.Session;

import nielsen.metersdk.localvpn.session.stream.SessionStreamBase;

/**
 * The stream of one session, while its traffic is filtered.
 */
public class SessionStream extends SessionStreamBase {
    public Session mSession;
}
