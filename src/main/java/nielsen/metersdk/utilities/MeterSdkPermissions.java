/*
 * Checks the SDK's runtime permissions and usage-access state and records status changes through
 * DbAdapter. It keeps one boolean preference per permission so that an unchanged result is not
 * logged again. The singleton's optional Activity, set by setActivity, decides how
 * areAllPermissionGranted checks each permission. With an activity it uses getPermissionStatus;
 * without one it compares the raw check result with PERMISSION_GRANTED. Either way, the result
 * goes through insertPermissionLogs.
 */
package nielsen.metersdk.utilities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import nielsen.metersdk.db.DbAdapter;
import nielsen.metersdk.fdl.FDL;

public class MeterSdkPermissions {
    /**
     * The lint suppression is needed because this static singleton keeps a reference to whatever
     * Activity was last passed to setActivity.
     */
    @SuppressLint("StaticFieldLeak")
    private static final MeterSdkPermissions instance = new MeterSdkPermissions();

    public static MeterSdkPermissions getInstance() { return instance; }

    private Activity activity;

    private final String TAG = "NMS:MeterSdkPermissions";
    private final MeterSdkParams params = MeterSdkParams.getInstance();

    private MeterSdkPermissions() {}

    /**
     * Built fresh on each call, so callers may change it; areAllPermissionGranted checks these
     * three permissions in this order.
     */
    public List<String> getListOfPermission() {
        List<String> listOfPermission =  new ArrayList<>();
        listOfPermission.add(Manifest.permission.READ_PHONE_STATE);
        listOfPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
        listOfPermission.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        return listOfPermission;
    }

    private final String PUSH = "push";
    private final String GET_USAGE_STATS = "android:get_usage_stats";

    /**
     * The stored value is read with false as the default, so a permission that was never stored
     * and is still denied writes nothing. A first grant inserts a row and stores true, and a later
     * revoke inserts again because false now differs from the stored true.
     */
    public void insertPermissionLogs(Context context, String group, String permissionName, boolean isGranted, ContentValues contentValues) {
        //insert and log permission status only if the status is changed
        if (params.getBoolPref(context, permissionName, false) != isGranted) {
            DbAdapter.getDbAdapter(context).insertPermissionStatus(group, permissionName, isGranted, contentValues);
            params.putBoolPref(context,permissionName,isGranted);
        }
    }

    /**
     * Returns true without checking when the app-usage feature flag is off. Otherwise only
     * MODE_ALLOWED counts as access, and the result is logged under group app_usage, keyed by the
     * usage-access settings action. Any exception gives false.
     */
    public boolean isAppUsageAccess(Context context) {
        if (PermissionsUtility.getInstance().isFeatureFlagEnable(context, "feature_flag_app_usage")) {
            try {
                AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                int mode = appOps.checkOpNoThrow(GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
                boolean isAppUsageAccessAllowed = mode == AppOpsManager.MODE_ALLOWED;
                insertPermissionLogs(context, "app_usage", Settings.ACTION_USAGE_ACCESS_SETTINGS, isAppUsageAccessAllowed, new ContentValues());
                return isAppUsageAccessAllowed;
            } catch (Exception e) {
                FDL.e(TAG, "Exception", e);
            }
            return false;
        } else return true;
    }

    /**
     * Maps a checkSelfPermission result to 0 for granted, -1 for denied where a rationale may be
     * shown, and -2 for denied without a rationale. It returns -3 when the activity is null or the
     * result is neither granted nor denied.
     */
    public int getPermissionStatus(Activity activity, int result, String permission) {
        if (activity != null) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                // granted
                return 0;
            } else if (result == PackageManager.PERMISSION_DENIED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,permission)) {
                    // denied, rationale may still be shown
                    return -1;
                } else {
                    // denied without rationale
                    return -2;
                }
            }
        } else if (activity != null) {
            return -1;
        }
        // no usable activity
        return -3;
    }

    /**
     * Returns false if any listed permission is not granted, but still checks and logs every one
     * of them; a single ContentValues instance is passed to all inserts in the loop.
     */
    public boolean areAllPermissionGranted(Context context) {
        boolean areAllPermissionGranted = true;
        List<String> listOfPermission = getListOfPermission();
        int size = listOfPermission.size();
        if (size > 0) {
            //Log permission status irrespective of target values
            ContentValues contentValues = new ContentValues();
            for (int i = 0; i < size; i++) {
                String name = listOfPermission.get(i);
                boolean isGranted;
                if (activity != null) {
                    int permissionCheckId = ContextCompat.checkSelfPermission(context, name);
                    // Only status 0 counts as granted, so both -1 and -2 mark the permission as
                    // missing.
                    if (getPermissionStatus(activity, permissionCheckId, name) != 0) {
                        isGranted = false;
                        areAllPermissionGranted = false;
                    } else {
                        isGranted = true;
                    }
                } else if (context != null) {
                    ContextCompat.checkSelfPermission(context, name);
                    if (ContextCompat.checkSelfPermission(context, listOfPermission.get(i)) != PackageManager.PERMISSION_GRANTED) {
                        isGranted = false;
                        areAllPermissionGranted = false;
                    } else {
                        isGranted = true;
                    }
                } else isGranted = false;
                insertPermissionLogs(context, "permissions", name, isGranted, contentValues);
            }
        }
        return areAllPermissionGranted;
    }

    /**
     * Sends a broadcast with the notification action and the extra name set to push; nothing here
     * waits for a receiver.
     */
    public void pushPermissionNotification(Context context) {
        Intent intent = new Intent("nielsen.metersdk.intent.NOTIFICATION");
        intent.putExtra("name", PUSH);
        context.sendBroadcast(intent);
    }

    public Activity getActivity() { return activity; }

    public void setActivity(Activity activity) { this.activity = activity; }

}
