package nielsen.metersdk.meters;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.SQLException;

import java.io.File;
import java.util.List;

import nielsen.metersdk.db.DbAdapter;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.listeners.AppsODListener;
import nielsen.metersdk.utilities.PackageManagerUtilBase;
import nielsen.metersdk.utilities.PackagerManagerUtilFactory;

/**
 * Records one set of rows per installed package. Each package gets a base row plus an app_status
 * row and an app_info row, written by one DbAdapter call.
 */
public class AppsODMeter {
    public static final String TAG = "NMS:AppODMeter";

    private Context context;
    private final MeterConstants mc = MeterConstants.getInstance();
    private final AppsODListener aol = AppsODListener.getInstance();
    private final PackageManagerUtilBase packageManagerUtilBase =
            PackagerManagerUtilFactory.getInstance().get();

    private final String INITIAL = "initial";
    private final String GET_APP_ON_DEVICE = "getAppsOnDevice";

    /*******************************************************************************************
     * AppsODMeter : keeps the context for later audits
     *
     * @param context : app's context
     */
    public AppsODMeter(Context context) {
        this.context = context;
    }

    /*******************************************************************************************
     * records every installed package with its status and install/update times
     */
    public void getAppsOnDevice() {

        // check to see if this meter is turned off
        if (mc.isDisabled(context, TAG)) {
            FDL.d(TAG, "This meter is disabled by disable param: " + "disable_apps_od");
        } else {

            FDL.d(TAG, GET_APP_ON_DEVICE);

            try {
                List<PackageInfo> packages =
                        packageManagerUtilBase.getInstalledPackageInfoList(context);

                ContentValues baseContentValues = new ContentValues();
                ContentValues cvsStatus = new ContentValues();
                ContentValues cvsAppInfo = new ContentValues();

                // Tables and contentValues pair up by index: app_status takes cvsStatus and
                // app_info takes cvsAppInfo. Keep both arrays in the same order.
                String[] tables = {"app_status", "app_info"};
                ContentValues[] contentValues = {cvsStatus, cvsAppInfo};

                int nNumberOfApps = packages.size();
                for (int i = 0; i < nNumberOfApps; i++) {

                    // The three ContentValues are reused for every package, so they are cleared
                    // first. If putAppInfo fails after install_time is set, the previous package's
                    // update_time would otherwise be written with this one.
                    baseContentValues.clear();
                    cvsStatus.clear();
                    cvsAppInfo.clear();

                    PackageInfo pkg = packages.get(i);
                    aol.putBaseContentValues(pkg, context, baseContentValues);
                    aol.putContentValues(INITIAL, cvsStatus);
                    putAppInfo(cvsAppInfo, pkg, context);

                    DbAdapter.getDbAdapter(context)
                            .insertAppInfoBaseAndOwners(baseContentValues, tables, contentValues);
                }
            } catch (Exception e) {
                // One failure ends the loop. Packages already inserted stay, and the rest of this
                // pass is skipped.
                FDL.e(TAG, "Exception", e);
            }
        }

    }

    /*******************************************************************************************
     * put the application info
     *
     * @param values  : content values <key,value>
     * @param pkg     : package for this app
     * @param context : application's context
     */
    private void putAppInfo(ContentValues values, PackageInfo pkg, Context context) {

        try {
            values.put("install_time", getApplicationInstallTime(pkg));
            values.put("update_time", getApplicationUpdateTime(pkg));
        } catch (SQLException sqle) {
            FDL.e(TAG, "Exception", sqle);
        } catch (Exception e) {
            FDL.e(TAG, "Exception", e);
        }
    }

    /*********************************************************************************************
     * @param pkg : the package to get the install time from
     *
     * @return date this app was installed in string format
     */
    private static String getApplicationInstallTime(PackageInfo pkg) {
        return getApplicationTime(pkg, "firstInstallTime");
    }

    /****************************************************************************************
     * @param pkg : the package to get the update time from
     *
     * @return date this app was updated in string format
     */
    private static String getApplicationUpdateTime(PackageInfo pkg) {
        return getApplicationTime(pkg, "lastUpdateTime");
    }

    /*******************************************************************************************
     * @param pkg       : the package to get the time information
     * @param fieldName : the field name for reflection (see
     *                  getApplicationInstallTime/getApplicationUpdateTime)
     *
     * @return string representation of this applications given time (either install or update
     * time)
     */
    private static String getApplicationTime(PackageInfo pkg, String fieldName) {
        String appTime = null;
        try {
            // use reflection to get the app's install or update time
            Long lTime = (Long) PackageInfo.class.getDeclaredField(fieldName).get(pkg);
            appTime = String.valueOf(lTime.longValue());
        } catch (SecurityException se) {
            FDL.e(TAG, "SecurityException", se);
        } catch (NoSuchFieldException nsfe) {
            FDL.w(TAG, "Exception");
            try {
                /* Fall back to lastModified on the apk file if the field is missing */
                String appFile = pkg.applicationInfo.sourceDir;
                if (null != appFile)
                    appTime = String.valueOf(new File(appFile).lastModified());
            } catch (Exception e) {
                FDL.e(TAG, "Exception", e);
            }
        } catch (IllegalArgumentException iae) {
            FDL.e(TAG, "SecurityException", iae);
        } catch (IllegalAccessException iae) {
            FDL.e(TAG, "SecurityException", iae);
        }
        // Stays null after a security or access failure, and putAppInfo then stores a null time.
        return appTime;
    }

}
