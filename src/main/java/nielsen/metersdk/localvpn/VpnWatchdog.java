package nielsen.metersdk.localvpn;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the parts of the VPN that report heartbeats, and the time of each type's last heartbeat.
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

    public void notifyHeartbeat(HeartbeatType type) {
        synchronized (lastHeartbeats) {
            lastHeartbeats.put(type, System.currentTimeMillis());
        }
    }
}
