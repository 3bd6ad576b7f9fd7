package nielsen.metersdk;

import android.content.Context;

/**
 * What the system listeners tell the SDK, and ask it.
 */
public interface SystemEventsListener {
    void onAppUsageChanged();

    boolean isNotificationVisible(Context context);
}
