package nielsen.metersdk.meters.media.session;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.Collections;
import java.util.List;

import nielsen.metersdk.fdl.FDL;

/**
 * Access to the device's active media sessions, which the system grants to the notification
 * listener that the user allowed.
 */
public class MediaSessionManagerUtil {
    private static final String TAG = "NGM:MediaSessionManagerUtil";
    private static final MediaSessionManagerUtil instance = new MediaSessionManagerUtil();

    public static MediaSessionManagerUtil getInstance() {
        return instance;
    }

    private ComponentName getListenerComponent(Context context) {
        return new ComponentName(context, MeterNotificationListenerService.class);
    }

    /**
     * The active sessions' controllers; none while notification access is not granted.
     */
    public List<MediaController> getActiveSessions(Context context) {
        try {
            return getMediaSessionManager(context).getActiveSessions(getListenerComponent(context));
        } catch (SecurityException e) {
            FDL.e(TAG, "getActiveSessions - no notification access", e);
            return Collections.emptyList();
        }
    }

    public boolean addOnActiveSessionsChangedListener(Context context, MediaSessionManager.OnActiveSessionsChangedListener listener) {
        try {
            getMediaSessionManager(context).addOnActiveSessionsChangedListener(listener, getListenerComponent(context), new Handler(Looper.getMainLooper()));
            return true;
        } catch (SecurityException e) {
            FDL.e(TAG, "addOnActiveSessionsChangedListener - no notification access", e);
            return false;
        }
    }

    public void removeOnActiveSessionsChangedListener(Context context, MediaSessionManager.OnActiveSessionsChangedListener listener) {
        getMediaSessionManager(context).removeOnActiveSessionsChangedListener(listener);
    }

    /**
     * Opens the system's notification access settings, where the user allows the listener.
     */
    public void showNotificationAccessPermissionSettings(Activity activity, String tag) {
        FDL.d(tag, "showNotificationAccessPermissionSettings");
        activity.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
    }

    private MediaSessionManager getMediaSessionManager(Context context) {
        return (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
    }
}
