package nielsen.metersdk.localvpn.util;

/**
 * Hands each thread its own ThreadSession, so per-thread scratch objects such as the log
 * StringBuilder are reused without locking.
 */
public class ThreadCache {
    private static final ThreadCache instance = new ThreadCache();

    public static ThreadCache getInstance() {
        return instance;
    }

    private final ThreadLocal<ThreadSession> threadSession = ThreadLocal.withInitial(ThreadSession::new);

    /**
     * The calling thread's session, created on its first call.
     */
    public ThreadSession getThreadSession() {
        return threadSession.get();
    }

    /**
     * Scratch state that belongs to one thread.
     */
    public static class ThreadSession {
        public final StringBuilder stringBuilder = new StringBuilder();
        /**
         * Lock logging: when this thread began waiting for a lock, and when it got it.
         */
        public long beforeTime;
        public long startTime;
    }
}
