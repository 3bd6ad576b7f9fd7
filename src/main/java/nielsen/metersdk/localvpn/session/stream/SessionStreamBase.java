package nielsen.metersdk.localvpn.session.stream;

import java.util.concurrent.atomic.AtomicLong;

import nielsen.metersdk.localvpn.parser.ParserRunnableBase;
import nielsen.metersdk.localvpn.session.SessionBase;

/**
 * The traffic of one session, in both directions, on its way to the stream parser.
 */
public class SessionStreamBase {

    /**
     * Told when a session closes. The meter that handles the streams sets its own.
     */
    public interface SessionCloseListener {
        void closeSession(SessionBase session) throws Exception;
    }

    private static final SessionCloseListener NO_LISTENER = session -> { };

    public static SessionCloseListener dataStreamHandlerInterface = NO_LISTENER;
    public static SessionCloseListener applicationThresholdInterface = NO_LISTENER;

    private static final AtomicLong NEXT_ID = new AtomicLong();

    private final long id = NEXT_ID.incrementAndGet();

    public long totalPackets;
    public ParserRunnableBase parserRunnable;

    public long getId() {
        return id;
    }

    /**
     * Counts one piece of the session's data: incoming from the server, or outgoing from the client.
     */
    public void AddPacket(SessionBase session, String direction, byte[] data, int length, boolean incoming, long time) {
        ++totalPackets;
    }

    /**
     * Marks the stream as done with: filtering for its session was switched off.
     */
    public void SetHandled(SessionBase session, String reason) {
    }

    public void append(SessionBase session, StringBuilder sb) {
    }
}
