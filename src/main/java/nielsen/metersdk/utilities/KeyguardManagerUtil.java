package nielsen.metersdk.utilities;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

/**
 * Wrapper for KeyguardManager.
 */
public class KeyguardManagerUtil {
    private static final KeyguardManagerUtil instance = new KeyguardManagerUtil();
    private final String TAG = "NMS:KeyguardManagerUtil";
    private final ActivityUtil activityUtil = ActivityUtil.getInstance();
    /**
     * One Intent is built per instance and reused for every launch. FLAG_ACTIVITY_NEW_TASK is
     * needed when starting an activity from a non-activity context.
     */
    private final Intent SETUP_LOCK_SCREEN_INTENT = new Intent("com.android.settings.SETUP_LOCK_SCREEN")
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    public KeyguardManagerUtil() {
        // Do nothing
    }

    /**
     * Get instance.
     * @return KeyguardManagerUtil instance
     */
    public static KeyguardManagerUtil getInstance() {
        return instance;
    }

    /**
     * True if the device is secure.
     * If the keyguard service is unavailable, true is returned.
     * @param context context
     * @return true if device is secured
     */
    public boolean isDeviceSecure(Context context) {
        KeyguardManager keyguardManager =
                (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // KeyguardManager.isDeviceSecure requires API level 23 or higher. A missing service is
        // treated as secure, so it never reads as an unsecured device.
        if (keyguardManager != null) {
            return keyguardManager.isDeviceSecure();
        }
        return true;
    }

    /**
     * Trigger setup lock screen.
     * @param context context
     */
    public void launchScreenLockSettings(Context context) {
        activityUtil.launchActivity(context, SETUP_LOCK_SCREEN_INTENT);
    }
}
