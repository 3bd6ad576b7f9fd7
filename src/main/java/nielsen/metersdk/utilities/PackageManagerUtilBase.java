/*
 * Wraps PackageManager queries behind methods that take a Context and, in most cases, turn
 * failures into logged defaults: empty lists or arrays, null, false, or the marker SYSTEM APP.
 * Each call fetches the PackageManager from the given context, so the class holds no per-device
 * state beyond its constant strings and the empty lists it returns. The methods are independent
 * and can be called in any order. Subclasses can override the installed-package enumerations, as
 * the no-installed variant does.
 */
package nielsen.metersdk.utilities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import nielsen.metersdk.fdl.FDL;

public class PackageManagerUtilBase {

    private final String TAG = "NMS:PackageManagerUtilBase";
    private final CommonSeps commonSeps = CommonSeps.getInstance();
    private final CommonStrings commonStrings = CommonStrings.getInstance();

    private final String SYSTEM_APP = "SYSTEM APP";
    private final String FIRST_INSTALL_TIME = "firstInstallTime";
    private final String LAST_UPDATE_TIME = "lastUpdateTime";

    /**
     * Returned on failure instead of null; the same list objects are handed to every caller, so
     * callers should only read them.
     */
    protected final List<PackageInfo> EMPTY_PACKAGE_INFO_LIST = new ArrayList<>();
    protected final List<ResolveInfo> EMPTY_RESOLVE_INFO_LIST = new ArrayList<>();
    protected final List<ApplicationInfo> EMPTY_APPLICATION_INFO_LIST = new ArrayList<>();

    /**
     * Returns null when no activity handles the intent.
     */
    public ComponentName resolveActivity(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        return intent.resolveActivity(packageManager);
    }

    public ResolveInfo resolveActivity(Context context, Intent intent, int flags) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.resolveActivity(intent, flags);
    }

    /**
     * Never returns null: both a null result and any exception become the empty list.
     */
    public List<ResolveInfo> getResolveInfoList(Context context, Intent intent, int flags) {
        try {
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, flags);
            return resolveInfoList != null ? resolveInfoList : EMPTY_RESOLVE_INFO_LIST;
        } catch (Exception e) {
            FDL.e(TAG, "Exception", e);
        }
        return EMPTY_RESOLVE_INFO_LIST;
    }

    /**
     * Only NameNotFoundException means the package is absent; any other exception from the lookup
     * propagates to the caller.
     */
    public boolean isPackageExist(Context context, String uri) {
        boolean exist;
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            exist = true;
        } catch (NameNotFoundException e) {
            exist = false;
        }
        return exist;
    }

    /**
     * Strips a process suffix before the lookup, so com.example.app:remote becomes
     * com.example.app. An unknown package yields the label SYSTEM APP, and a null name yields an
     * empty string without touching the package manager.
     */
    public String getAppName(Context context, String packageName) {
        if (packageName != null) {
            try {
                if (packageName.contains(":"))
                    packageName = packageName.substring(0, packageName.indexOf(":"));
            } catch (Exception e) {
                FDL.e(TAG, "Exception", e);
            }
            final PackageManager pm = context.getPackageManager();
            ApplicationInfo applicationInformation = null;
            try {
                applicationInformation = pm.getApplicationInfo(packageName, 0);
            } catch (final NameNotFoundException e) {
                FDL.w(TAG, "Exception" + packageName, e);
            }
            return applicationInformation != null ? pm.getApplicationLabel(applicationInformation).toString() : SYSTEM_APP;
        } else return "";
    }

    /**
     * Unlike the package-name form, this returns the package manager's name for the uid rather
     * than a display label. It falls back to SYSTEM APP only when the call throws.
     */
    public String getAppName(Context context, int uid) {
        try {
            PackageManager pm = context.getPackageManager();
            return pm.getNameForUid(uid);
        } catch (Exception e) {
            FDL.d(TAG, SYSTEM_APP);
        }
        return SYSTEM_APP;
    }

    /**
     * Uses this app's own package with flags 0; the not-found exception is passed on rather than
     * caught.
     */
    public ApplicationInfo getApplicationInfo(Context context) throws NameNotFoundException {
        return getApplicationInfo(context, context.getPackageName(), 0);
    }

    public ApplicationInfo getApplicationInfo(Context context, String packageName, int flags) throws NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.getApplicationInfo(packageName, flags);
    }

    public PackageInfo getPackageInfo(Context context, String packageName) {
        return getPackageInfo(context, packageName, 0);
    }

    /**
     * Returns null when the package is not installed, so callers must check the result; the
     * two-argument form passes flags 0.
     */
    public PackageInfo getPackageInfo(Context context, String name, int info) {
        try {
            PackageManager packageManager = context.getPackageManager();
            return packageManager.getPackageInfo(name, info);
        } catch (NameNotFoundException e) {
            FDL.w(TAG, "Exception" + name, e);
        }
        return null;
    }

    public String getApplicationInstallTime(PackageInfo packageInfo) {
        return getApplicationTime(packageInfo, FIRST_INSTALL_TIME);
    }

    public String getApplicationUpdateTime(PackageInfo packageInfo) {
        return getApplicationTime(packageInfo, LAST_UPDATE_TIME);
    }

    /**
     * Reads the named long field of PackageInfo by reflection and formats it with TimeUtils. If
     * the field does not exist, the APK's last-modified time, taken from
     * applicationInfo.sourceDir, is used instead. Reflection access errors, or a missing source
     * path, give null.
     */
    public String getApplicationTime(PackageInfo packageInfo, String fieldName) {
        try {
            Field field = PackageInfo.class.getDeclaredField(fieldName);
            // Reflection returns the field value boxed as a Long, which is unboxed here.
            long lastUpdate = (Long) field.get(packageInfo);
            return TimeUtils.getInstance().formatTime(lastUpdate);
        } catch (SecurityException | IllegalArgumentException | IllegalAccessException e) {
            FDL.e(TAG, "SecurityException", e);
        } catch (NoSuchFieldException e) {
            String filePath = packageInfo.applicationInfo.sourceDir;
            if (filePath != null) {
                File file = new File(filePath);
                // File.lastModified returns 0 when the file cannot be read, and that value is
                // still formatted and returned.
                long timeMillis = file.lastModified();
                return TimeUtils.getInstance().formatTime(timeMillis);
            }
        }
        return null;
    }

    /**
     * Null when the label lookup throws.
     */
    public CharSequence getApplicationLabel(Context context, ApplicationInfo applicationInfo) {
        try {
            PackageManager packageManager = context.getPackageManager();
            return packageManager.getApplicationLabel(applicationInfo);
        } catch (Exception e) {
            FDL.e(TAG, "Exception", e);
        }
        return null;
    }

    /**
     * Null both when the system reports no installer and when the call throws.
     */
    public String getInstallerPackageName(Context context, String packageName) {
        String installerPackageName = null;
        try {
            installerPackageName = context.getPackageManager().getInstallerPackageName(packageName);
        } catch (Exception e) {
            FDL.e(TAG, "Exception", e);
        }
        return installerPackageName;
    }

    public List<PackageInfo> getInstalledPackageInfoList(Context context) {
        return getInstalledPackageInfoList(context, 0);
    }

    /**
     * Flags are passed straight to getInstalledPackages; any exception gives the shared empty
     * list.
     */
    public List<PackageInfo> getInstalledPackageInfoList(Context context, int flags) {
        try {
            final PackageManager pm = context.getPackageManager();
            return pm.getInstalledPackages(flags);
        } catch (Exception e) {
            FDL.e(TAG, "Exception", e);
        }
        return EMPTY_PACKAGE_INFO_LIST;
    }

    public List<ApplicationInfo> getInstalledApplications(Context context) {
        return getInstalledApplications(context, 0);
    }

    /**
     * Same contract as the package list: flags go straight through, and exceptions give the empty
     * list.
     */
    public List<ApplicationInfo> getInstalledApplications(Context context, int flags) {
        try {
            final PackageManager pm = context.getPackageManager();
            return pm.getInstalledApplications(flags);
        } catch (Exception e) {
            FDL.e(TAG, "Exception", e);
        }
        return EMPTY_APPLICATION_INFO_LIST;
    }

    /**
     * False when the package manager is null, when the feature is absent, or when the check
     * throws.
     */
    public boolean hasSystemFeature(Context context, String feature) {
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null && packageManager.hasSystemFeature(feature))
                return true;
        } catch (Exception e) {
            FDL.e(TAG, "Exception", e);
        }
        return false;
    }

    /**
     * Label of this app itself; nothing is caught here, so a failure propagates to the caller.
     */
    public String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        PackageManager packageManager = context.getPackageManager();
        return applicationInfo.loadLabel(packageManager).toString();
    }

    /**
     * Null when the package is not found.
     */
    public Drawable getAppIcon(Context context, String packageName) {
        Drawable appIcon = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            appIcon = packageManager.getApplicationIcon(packageName);
        } catch (NameNotFoundException e) {
            FDL.e(TAG, "Exception" + packageName, e);
        }
        return appIcon;
    }

    /**
     * Any exception gives the shared empty string array instead of null.
     */
    public String[] getPackagesForUid(Context context, int uid) {
        try {
            final PackageManager pm = context.getPackageManager();
            return pm.getPackagesForUid(uid);
        } catch (Exception e) {
            FDL.e(TAG, "Exception", e);
        }
        return commonStrings.EMPTY_STRING_ARRAY;
    }

    /**
     * Same lookup as getAppName(Context, int), but failures give null instead of SYSTEM APP.
     */
    public String getNameForUid(Context context, int uid) {
        try {
            final PackageManager pm = context.getPackageManager();
            return pm.getNameForUid(uid);
        } catch (Exception e) {
            FDL.e(TAG, "Exception", e);
        }
        return null;
    }

    /**
     * No exception handling; failures from loadLabel reach the caller.
     */
    public CharSequence loadLabel(Context context, ResolveInfo resolveInfo) {
        PackageManager packageManager = context.getPackageManager();
        return resolveInfo.loadLabel(packageManager);
    }
}
