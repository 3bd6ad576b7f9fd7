package nielsen.metersdk.networkops;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import nielsen.metersdk.utilities.NielsenThreadFactory;

/**
 * Runs the SDK's server requests on a small pool of background threads, at once or after a delay.
 */
public class ThreadPoolConnector {
    private static final ThreadPoolConnector instance = new ThreadPoolConnector();

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2,
            runnable -> NielsenThreadFactory.getInstance().getInstance(runnable, "NMS:ThreadPoolConnector"));

    public static ThreadPoolConnector getInstance() {
        return instance;
    }

    public void processRunnable(Runnable runnable) {
        executor.execute(runnable);
    }

    public void processRunnableDelayed(Runnable runnable, long delayMs) {
        executor.schedule(runnable, delayMs, TimeUnit.MILLISECONDS);
    }
}
