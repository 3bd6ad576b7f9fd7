package nielsen.metersdk.listeners;

import android.content.ContentValues;
import android.content.Context;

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
     * The app_info_base values of a package: its name and its label.
     */
    public void putBaseContentValues(Context context, String packageName, ContentValues contentValues) {
        contentValues.put(DbConstants.PACKAGE_NAME, packageName);
        contentValues.put(DbConstants.APP_NAME, packageManagerUtil.getAppName(context, packageName));
    }
}
