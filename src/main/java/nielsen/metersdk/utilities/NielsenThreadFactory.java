/*
 * Hands out named, unstarted threads by appending a sequence number to the caller id. A shared
 * counter starts at 1, so a caller id of sync produces sync:Thread#1, then sync:Thread#2, and so
 * on.
 */
package nielsen.metersdk.utilities;

import java.util.concurrent.atomic.AtomicInteger;

public class NielsenThreadFactory {

    private final CommonSeps commonSeps = CommonSeps.getInstance();

    private static final NielsenThreadFactory instance = new NielsenThreadFactory();
    public static NielsenThreadFactory getInstance() { return instance;}

    public NielsenThreadFactory() {}

    private final AtomicInteger mCount = new AtomicInteger(1);
    private final String THREAD = ":Thread";

    public Thread getInstance(Runnable r, String callerId) {
        String ids = callerId + THREAD + "#" + mCount.getAndIncrement();
        return new Thread(r, ids);
    }
}
