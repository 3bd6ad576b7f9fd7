package nielsen.metersdk.listeners;

import android.content.Context;

import nielsen.metersdk.SystemEventsListener;
import nielsen.metersdk.fdl.FDL;

/**
 * The permission checks' place among the system listeners; it only logs the registration of the
 * SDK's events listener and keeps nothing.
 */
public class PermissionsListener {
    private static final String TAG = "NMS:PermissionsListener";
    private final Context context;

    public PermissionsListener(Context context) {
        this.context = context;
    }

    public void registerSystemEventsListener(SystemEventsListener systemEventsListener) {
        FDL.d(TAG, "registerSystemEventsListener " + context.getPackageName());
    }

    public void deinit() {
        // Nothing is kept, so there is nothing to release.
    }
}
