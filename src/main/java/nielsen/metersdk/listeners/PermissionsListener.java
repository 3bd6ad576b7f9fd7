package nielsen.metersdk.listeners;

import android.content.Context;

import nielsen.metersdk.SystemEventsListener;
import nielsen.metersdk.fdl.FDL;

/**
 * Holds the SDK's events listener for the permission checks while the system listeners run.
 */
public class PermissionsListener {
    private static final String TAG = "NMS:PermissionsListener";
    private final Context context;
    private SystemEventsListener systemEventsListener;

    public PermissionsListener(Context context) {
        this.context = context;
    }

    public void registerSystemEventsListener(SystemEventsListener systemEventsListener) {
        FDL.d(TAG, "registerSystemEventsListener " + context.getPackageName());
        this.systemEventsListener = systemEventsListener;
    }

    public void deinit() {
        systemEventsListener = null;
    }
}
