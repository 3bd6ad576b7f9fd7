package nielsen.metersdk.localvpn.parser;

import nielsen.metersdk.localvpn.session.SessionBase;

/**
 * Parses the traffic of one session's stream. The base parses nothing.
 */
public class ParserRunnableBase {
    public void run(SessionBase session) {
    }
}
