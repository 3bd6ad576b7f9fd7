/*
 * Supplies one shared instance of the text fragments used in session and channel log messages,
 * such as unsupported IP version or protocol, channel open and close, and close attempts that find
 * no session or a null channel. Values ending in a colon or "=" are prefixes meant to be followed
 * by the logged value, and those starting with a space are meant to follow other text. getInstance
 * always returns the same eagerly built object even though the constructor is public.
 */
package com.valrelor.arotcpcollector.session;

public class SessionStrings {
    private static final SessionStrings instance = new SessionStrings();
    public final String UNSUPPORTED_IP_VERSION;
    public final String UNSUPPORTED_PROTOCOL;
    public final String DATA_TO_SEND;
    public final String DATA_TO_RECEIVE;
    public final String SETTING_CHANNEL;
    public final String CREATE_CHANNEL_;
    public final String CLOSE_;
    public final String NEW_SESSION_CREATED;
    public final String CLOSE_WITHOUT_SESSION;
    public final String CLOSE_BUT_CHANNEL_WAS_NULL;
    public final String CLOSE_CHANNEL_WAS_NOT_TCP_OR_UDP;
    public final String STATE_HISTORY;

    public SessionStrings() {
        this.UNSUPPORTED_IP_VERSION = "********===> Unsupported IP Version: ";
        this.UNSUPPORTED_PROTOCOL = "******===> Unsupported protocol: ";
        this.DATA_TO_SEND = " data to send=";
        this.DATA_TO_RECEIVE = " data to receive=";
        this.SETTING_CHANNEL = "setting Channel :";
        this.CREATE_CHANNEL_ = "open channel: ";
        this.CLOSE_ = "close channel: ";
        this.NEW_SESSION_CREATED = "new/clear Session created";
        this.CLOSE_WITHOUT_SESSION = "close - without a session";
        this.CLOSE_BUT_CHANNEL_WAS_NULL = "close - but channel was null";
        this.CLOSE_CHANNEL_WAS_NOT_TCP_OR_UDP = "close - without a session and not a supported TCP/UDP protocol";
        this.STATE_HISTORY = " state_history: ";
    }

    public static SessionStrings getInstance() {
        return instance;
    }
}
