package nielsen.metersdk.listeners;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;

import nielsen.metersdk.db.DbConstants;
import nielsen.metersdk.utilities.PackageManagerUtilBase;
import nielsen.metersdk.utilities.PackagerManagerUtilFactory;

/**
 * The apps on the device as the app tables record them.
 */
public class AppsODListener {
    private static final AppsODListener instance = new AppsODListener();

    private final PackageManagerUtilBase packageManagerUtil = PackagerManagerUtilFactory.getInstance().get();

    public static AppsODListener getInstance() {
        return instance;
    }

    /**
     * The app_info_base values of a package: its name, its label and its version.
     */
    public void putBaseContentValues(Context context, String packageName, ContentValues contentValues) {
        contentValues.put(DbConstants.PACKAGE_NAME, packageName);
        contentValues.put(DbConstants.APP_NAME, packageManagerUtil.getAppName(context, packageName));
        PackageInfo packageInfo = packageManagerUtil.getPackageInfo(context, packageName);
        if (packageInfo != null) {
            contentValues.put(DbConstants.VERSION, packageInfo.versionName);
        }
    }

    public void putBaseContentValues(PackageInfo packageInfo, Context context, ContentValues contentValues) {
        putBaseContentValues(context, packageInfo.packageName, contentValues);
    }

    /**
     * The app_status values: the app's status (as "initial" for the first snapshot) and when.
     */
    public void putContentValues(String status, ContentValues contentValues) {
        contentValues.put(DbConstants.STATUS, status);
        contentValues.put(DbConstants.DEVICE_TIME, System.currentTimeMillis());
    }
}
