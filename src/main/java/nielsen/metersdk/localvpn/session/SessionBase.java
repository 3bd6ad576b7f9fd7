package nielsen.metersdk.localvpn.session;

import nielsen.metersdk.localvpn.session.stream.SessionStreamBase;

/**
 * What the stream parsers see of a proxied connection.
 */
public abstract class SessionBase {
    public static boolean DEBUG;

    /**
     * The stream this session's traffic is fed to while filtering is on, else null.
     */
    public SessionStreamBase mSessionStream;

    public abstract int getDestPort();

    public abstract String getSessionName();

    public abstract String getDestIpAsString();

    public abstract boolean isConnectionClosed();
}
