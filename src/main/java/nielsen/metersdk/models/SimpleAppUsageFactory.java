package nielsen.metersdk.models;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nielsen.metersdk.fdl.FDL;

/**
 * One SimpleAppUsage per package, kept up to date from the system's usage events (which need the
 * usage access that the app asks for).
 */
public class SimpleAppUsageFactory {
    private static final String TAG = "NGM:SimpleAppUsageFactory";
    private static final SimpleAppUsageFactory instance = new SimpleAppUsageFactory();

    private final Map<String, SimpleAppUsage> appUsageMap = new HashMap<>();
    private long lastQueryTime = System.currentTimeMillis();

    public static SimpleAppUsageFactory getInstance() {
        return instance;
    }

    public synchronized SimpleAppUsage get(String packageName) {
        SimpleAppUsage simpleAppUsage = appUsageMap.get(packageName);
        if (simpleAppUsage == null) {
            simpleAppUsage = new SimpleAppUsage();
            appUsageMap.put(packageName, simpleAppUsage);
        }
        return simpleAppUsage;
    }

    /**
     * Reads the usage events since the last call into the packages' usage and returns them.
     */
    public synchronized List<UsageEvents.Event> update(Context context) {
        List<UsageEvents.Event> events = new ArrayList<>();
        long now = System.currentTimeMillis();
        try {
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            UsageEvents usageEvents = usageStatsManager.queryEvents(lastQueryTime, now + 1);
            lastQueryTime = now + 1;
            while (usageEvents != null && usageEvents.hasNextEvent()) {
                UsageEvents.Event event = new UsageEvents.Event();
                usageEvents.getNextEvent(event);
                events.add(event);
                SimpleAppUsage simpleAppUsage = get(event.getPackageName());
                switch (event.getEventType()) {
                    case UsageEvents.Event.ACTIVITY_RESUMED:
                        simpleAppUsage.foregroundTime = event.getTimeStamp();
                        simpleAppUsage.backgroundTime = Long.MIN_VALUE;
                        break;
                    case UsageEvents.Event.ACTIVITY_PAUSED:
                        simpleAppUsage.backgroundTime = event.getTimeStamp();
                        break;
                    case UsageEvents.Event.ACTIVITY_STOPPED:
                        simpleAppUsage.stoppedTime = event.getTimeStamp();
                        break;
                    case UsageEvents.Event.USER_INTERACTION:
                        simpleAppUsage.userInteraction = event.getTimeStamp();
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            FDL.e(TAG, "Exception", e);
        }
        return events;
    }
}
