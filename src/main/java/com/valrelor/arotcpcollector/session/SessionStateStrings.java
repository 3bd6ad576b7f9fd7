/*
 * Holds, in one shared instance, the fixed text fragments that session states put into their log
 * lines. Most fragments begin with a space so they can be appended directly after a state name or
 * id, and the ones ending in ": " are prefixes for a value that follows. The constructor is
 * public, but getInstance always returns the same eagerly created object.
 */
package com.valrelor.arotcpcollector.session;

public class SessionStateStrings {
    private static final SessionStateStrings instance = new SessionStateStrings();

    public final String ON_HANDLE_PACKET_IGNORED;
    public final String SESSION_STATE_NAME;
    public final String CLOSE_CONNECTION_IGNORED;
    public final String RESET_CONNECTION;
    public final String ON_STATE_TIMEOUT_EXPIRED;
    public final String ENTER_STATE;
    public final String MOVE_TO_STATE;
    public final String HANDLE_PACKET_RESET_NON_VPN_CONNECTION;
    public final String CLOSED_CONNECTION;

    public SessionStateStrings() {
        this.ON_HANDLE_PACKET_IGNORED = " onHandlePacket() ignored";
        this.SESSION_STATE_NAME = " SessionState name: ";
        this.CLOSE_CONNECTION_IGNORED = " closeConnection() ignored";
        this.RESET_CONNECTION = " resetConnection -  SessionState name: ";
        this.ON_STATE_TIMEOUT_EXPIRED = " onStateTimeout() expired ";
        this.ENTER_STATE = " enterState()";
        this.MOVE_TO_STATE = " moveToState ";
        this.HANDLE_PACKET_RESET_NON_VPN_CONNECTION = " handlePacket() reset non-VPN connection";
        this.CLOSED_CONNECTION = "closeConnection -  SessionState name: ";
    }

    public static SessionStateStrings getInstance() {
        return instance;
    }
}
