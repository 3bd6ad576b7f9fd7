package nielsen.metersdk.localvpn;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import nielsen.metersdk.fdl.FDL;

/**
 * Keeps the parts of the VPN that report heartbeats, and the time of each type's last heartbeat.
 * While started, it asks every source for its heartbeats each period and reports a stall when a
 * heartbeat asked for in the period before has not come.
 */
public class VpnWatchdog {

    public enum HeartbeatType {
        NIO_DATA_SERVICE
    }

    /**
     * A part of the VPN that answers triggerHeartbeats with a notifyHeartbeat for each type it
     * supports.
     */
    public interface HeartbeatSource {
        void triggerHeartbeats();

        void clearTriggeredHeartbeats();

        Set<HeartbeatType> getSupportedHeartbeats();
    }

    private final Set<HeartbeatSource> sources = new CopyOnWriteArraySet<>();
    private final Map<HeartbeatType, Long> lastHeartbeats = new EnumMap<>(HeartbeatType.class);

    public void addHeartbeatSource(HeartbeatSource source) {
        sources.add(source);
    }

    public void removeHeartbeatSource(HeartbeatSource source) {
        sources.remove(source);
    }

    private ScheduledExecutorService timer;
    private long lastTrigger;

    public synchronized void start(long periodMillis, Runnable onStall) {
        stop();
        lastTrigger = 0;
        timer = Executors.newSingleThreadScheduledExecutor();
        timer.scheduleWithFixedDelay(() -> check(onStall), periodMillis, periodMillis, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (timer != null) {
            // Not shutdownNow: a stall's restart stops the watchdog from the timer's own thread.
            timer.shutdown();
            timer = null;
        }
        for (HeartbeatSource source : sources) {
            source.clearTriggeredHeartbeats();
        }
    }

    /**
     * Every type is expected, so a source that ended (and left) counts as stalled.
     */
    private void check(Runnable onStall) {
        boolean stalled = false;
        synchronized (lastHeartbeats) {
            for (HeartbeatType type : HeartbeatType.values()) {
                Long lastHeartbeat = lastHeartbeats.get(type);
                if (lastTrigger != 0 && (lastHeartbeat == null || lastHeartbeat < lastTrigger)) {
                    FDL.e("BRO:VpnWatchdog", "no heartbeat: " + type);
                    stalled = true;
                }
            }
        }
        if (stalled) {
            onStall.run();
        }
        lastTrigger = System.currentTimeMillis();
        for (HeartbeatSource source : sources) {
            source.triggerHeartbeats();
        }
    }

    public void notifyHeartbeat(HeartbeatType type) {
        synchronized (lastHeartbeats) {
            lastHeartbeats.put(type, System.currentTimeMillis());
        }
    }
}
