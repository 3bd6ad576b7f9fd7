package nielsen.metersdk.utilities;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

import java.lang.reflect.Method;

import nielsen.metersdk.fdl.FDL;

/**
 * Xiaomi devices keep apps from starting in the background unless the user allows auto-start.
 */
public class XiaomiUtil {
    private static final String TAG = "XiaomiUtil";
    private static final XiaomiUtil instance = new XiaomiUtil();

    // The app-op number under which MIUI keeps the auto-start permission.
    private static final int OP_AUTO_START = 10008;

    public static XiaomiUtil getInstance() {
        return instance;
    }

    public boolean isXiaomi() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Opens the security center's auto-start manager, where the user allows this app to start.
     */
    public void launchAutoStartSettings(Activity activity) {
        activity.startActivity(new Intent().setComponent(SettingsUtil.AUTO_START_SETTINGS));
    }

    /**
     * True when auto-start is allowed for this app; false when it is not or cannot be read.
     */
    public boolean getApplicationAutoStart(Context context) {
        try {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method checkOpNoThrow = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class);
            Object mode = checkOpNoThrow.invoke(appOpsManager, OP_AUTO_START, Process.myUid(), context.getPackageName());
            return mode instanceof Integer && (Integer) mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            FDL.e(TAG, "Exception", e);
            return false;
        }
    }
}
