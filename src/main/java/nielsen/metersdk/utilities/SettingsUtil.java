package nielsen.metersdk.utilities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * Tells whether the device has the settings screens that the permission checks send the user to.
 */
public class SettingsUtil {
    private static final SettingsUtil instance = new SettingsUtil();

    // The auto-start manager of Xiaomi's security center.
    static final ComponentName AUTO_START_SETTINGS = new ComponentName("com.miui.securitycenter",
            "com.miui.permcenter.autostart.AutoStartManagementActivity");

    public final Intent USAGE_ACCESS_SETTINGS_INTENT = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);

    public static SettingsUtil getInstance() {
        return instance;
    }

    public boolean isUsageAccessSettings(Context context) {
        return isResolvable(context, USAGE_ACCESS_SETTINGS_INTENT);
    }

    public boolean isAutoStartSettings(Context context) {
        return isResolvable(context, new Intent().setComponent(AUTO_START_SETTINGS));
    }

    private boolean isResolvable(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
