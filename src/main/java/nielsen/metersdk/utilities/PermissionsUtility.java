/*
 * Checks runtime permissions, special access grants (usage stats, notification listener),
 * Bluetooth, location and notification settings, and turns them into booleans, status strings or
 * JSON for reporting. Several checks also record results through DbAdapter or MeterSdkPermissions
 * and show or clear the permission notification. One eagerly created instance holds the helper
 * singletons and the last phone permission result, so callers reach it through getInstance.
 * Boolean preferences act as feature flags for the usage and notification listener checks, and an
 * unset flag makes those checks report granted. The alarm helpers schedule one-shot broadcasts to
 * a caller-given receiver class, and the cancel helper rebuilds an equal PendingIntent to remove
 * the pending show alarm.
 */
package nielsen.metersdk.utilities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.db.DbAdapter;
import nielsen.metersdk.fdl.FDL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Permission util class for dynamic permission
 */
public class PermissionsUtility {
    private final String TAG = "NMS:PermissionsUtility";

    /**
     * Created when the class loads and returned by getInstance; the private constructor keeps it
     * the only instance, so the fields below act as process-wide state.
     */
    private static final PermissionsUtility instance = new PermissionsUtility();

    /**
     * Action to check permissions from the alarm broadcast
     */
    public static final String PERMISSION_CHECK_ACTION = "com.torvetia.PERMISSION_CHECK_ACTION";
    private static final int PERMISSIONS_CHECK_RESULT_CODE = 1001;

    /**
     * Action to show Permissions Notification
     */
    public static final String NOTIFICATION_PERMISSIONS_SHOW_ACTION = "com.torvetia.NOTIFICATION_PERMISSIONS_SHOW_ACTION";
    /**
     * Both alarm PendingIntents are built with this request code; they stay distinct only because
     * their actions differ, since Intent matching compares the action.
     */
    private static final int NOTIFICATION_PERMISSIONS_SHOW_RESULT_CODE = 1002;

    private final MeterSdkPermissions meterSdkPermissions = MeterSdkPermissions.getInstance();
    private final MeterSdkParams params = MeterSdkParams.getInstance();
    private final MeterSdkNames names = MeterSdkNames.getInstance();
    private final BooleanUtil booleanUtil = BooleanUtil.getInstance();
    private final SettingsUtil settingsUtil = SettingsUtil.getInstance();
    private final PackageManagerUtilBase packageManagerUtil = PackagerManagerUtilFactory.getInstance().get();

    public final String READ_PHONE_STATE_PERMISSION_IS_OFF = "Read Phone State Permission is off";
    public final String PHONE_PERMISSION_IS_OFF = "Phone Permission is off";
    public final String STORAGE_PERMISSION_IS_OFF = "Storage permission is off";
    private final String SOME_PERMISSIONS_ARE_OFF = "Some Permissions are off";
    private final String LOG_ALL_PERMISSIONS = "logAllPermissions, i = ";
    private final String SPACE = CommonSeps.getInstance().SPACE;
    private final String _ST_ = " st = ";

    private final String USAGE_EVENTS_CLASS = "android.app.usage.UsageEvents";

    private final String LG_D855 = "LG-D855";
    private final String UNSUPPORTED = "unsupported";
    private final String PERMISSION_GRANTED = "PERMISSION_GRANTED";
    private final String PERMISSION_DENIED = "PERMISSION_DENIED";
    private final String PERMISSION_UNKNOWN = "PERMISSION_UNKNOWN";
    public final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";
    private final String NOTIFICATION_ACCESS_PERMISSION = "notificationAccessPermission - enableNotificationListeners: ";

    private final String SET_NEXT_ALARM_PERMISSION_CHECK = "setNextAlarmPermissionCheck";
    private final String SET_NEXT_ALARM_PERMISSION_SHOW = "setNextAlarmPermissionNotificationShow";
    private final String CANCEL_ALARM_PERMISSION_SHOW = "cancelAlarmPermissionNotificationShow";

    /**
     * PermissionNotification notification Id for create and clear
     */
    public final int PERMISSION_REQUEST = 1003;

    /**
     * Tri-state memory of the last READ_PHONE_STATE check: -1 before any check, 0 when it was
     * denied, 1 when it was granted.
     */
    private int lastPhonePermissionReturnValue = -1;
    private int lastSomePermissionReturnValue = -1;

    private final String DISCLAIMER_ACCEPTED = "disclaimer_accepted";
    private final String NOTIFICATIONS_ACCEPTED = "notifications_accepted";

    /**
     * Default gap between permission check alarms when no preference is stored: 3,600,000 ms,
     * which is one hour.
     */
    private final int BT_LOCATION_PERMISSIONS_CHECK_INTERVAL_DEFAULT_MS = 3600000;
    /**
     * Default gap between permission notification alarms: 24 * 60 * 60000 = 86,400,000 ms, which
     * is 24 hours.
     */
    private static final long BT_LOCATION_PERMISSIONS_NOTIFICATION_CADENCE_DEFAULT_MS = 24 * 60 * 60000;

    private PermissionsUtility() {
    }

    public static PermissionsUtility getInstance() {
        return instance;
    }

    /**
     * Probes for the usage events API by loading the class by name; a ClassNotFoundException means
     * the platform lacks it, and the result is false.
     */
    public boolean isUsageEventsFound() {
        try {
            Class.forName(USAGE_EVENTS_CLASS);
        } catch (ClassNotFoundException e) {
            FDL.d(TAG, "ClassNotFoundException: " + USAGE_EVENTS_CLASS);
            return false;
        }
        return true;
    }

    public String getUsageAccessString(Context context) {
        String usageAccessString = "off";
        // One exact Build.MODEL value is reported as unsupported without querying usage access at
        // all.
        if (Build.MODEL.equals(LG_D855)) {
            usageAccessString = UNSUPPORTED;
        } else if (isAppUsagePermitted(context)) {
            usageAccessString = booleanUtil.ON;
        } else {
            usageAccessString = booleanUtil.OFF;
        }
        return usageAccessString;
    }

    /**
     * Returns whether usage stats access counts as granted. A missing flag preference means the
     * flag is off, so the method stores the accepted-at-setup flag and returns true.
     */
    public boolean isAppUsagePermitted(Context context) {
        // Stays true when the usage events API is not available
        boolean isAppUsagePermitted = true;

        if (isFeatureFlagEnable(context, names.FEATURE_FLAG_APP_USAGE)) {
            try {
                // If isUsageAccessSettings returns false, the method returns false without asking
                // AppOps.
                if (settingsUtil.isUsageAccessSettings(context)) {
                    if (isUsageEventsFound()) {
                        ApplicationInfo applicationInfo = packageManagerUtil.getApplicationInfo(context);
                        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                        int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
                        // Only MODE_ALLOWED counts as granted; MODE_DEFAULT, MODE_IGNORED and
                        // MODE_ERRORED all give false.
                        isAppUsagePermitted = (mode == AppOpsManager.MODE_ALLOWED);
                        // A row is written only when the result differs from the stored
                        // preference. With the default false and AppOps returning allowed, the
                        // first call inserts a true row and stores true; later allowed calls write
                        // nothing until access is revoked.
                        if (params.getBoolPref(context, Settings.ACTION_USAGE_ACCESS_SETTINGS, false) != isAppUsagePermitted) {
                            DbAdapter.getDbAdapter(context).insertPermissionStatus("app_usage", Settings.ACTION_USAGE_ACCESS_SETTINGS, isAppUsagePermitted,  new ContentValues());
                            params.putBoolPref(context, Settings.ACTION_USAGE_ACCESS_SETTINGS, isAppUsagePermitted);
                        }
                    }
                } else {
                    return false;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A NameNotFoundException from packageManagerUtil while reading this app's info is
                // treated as no access.
                FDL.d(TAG, "isAppUsagePermitted: NameNotFoundException: " + context.getPackageName());
                return false;
            }
        } else {
            MeterSdkParams.getInstance().putBoolPref(context, names.APP_USAGE_ACCEPTED_AT_INITIAL_SETUP, true);
            return true;
        }

        return isAppUsagePermitted;
    }

    /**
     * Returns true unless the XiaomiUtil device check matches and the auto-start settings screen
     * exists; in that case the auto-start state from XiaomiUtil decides.
     */
    public boolean isNotXiaomiOrAutoStartEnabled(Context context) {
        if (!XiaomiUtil.getInstance().isXiaomi()) {
            return true;
        } else {
            if (settingsUtil.isAutoStartSettings(context)) {
                return XiaomiUtil.getInstance().getApplicationAutoStart(context);
            } else {
                return true;
            }
        }
    }

    public boolean isAppUsageAccess(Context context) {
        return meterSdkPermissions.isAppUsageAccess(context);
    }

    /**
     * The flag-off branch stores the accepted-at-setup flag and reports granted. With the flag on,
     * a null or empty setting gives false.
     */
    public boolean isNotificationAccessGranted(Context context) {
        if (isFeatureFlagEnable(context, names.FEATURE_FLAG_PERMISSION_NOTIFICATION)) {
            // The secure setting holds colon-separated flattened component names, e.g.
            // "a.b/.Svc:c.d/.Other".
            String enabledListeners = Settings.Secure.getString(context.getContentResolver(), this.ENABLED_NOTIFICATION_LISTENERS);
            String myPackageName = context.getPackageName();
            if (!TextUtils.isEmpty(enabledListeners)) {
                // This local array shadows the names field only inside this block; the else branch
                // below still reads the field.
                final String[] names = enabledListeners.split(":");
                for (String name : names) {
                    final ComponentName componentName = ComponentName.unflattenFromString(name);
                    // Matching is by package only, so any listener component of this app counts,
                    // and an entry unflattenFromString cannot parse (null) is skipped.
                    if (componentName != null && TextUtils.equals(myPackageName, componentName.getPackageName())) {
                        return true;
                    }
                }
            }
        } else {
            MeterSdkParams.getInstance().putBoolPref(context, names.NOTIFICATION_ACCESS_ACCEPTED_AT_INITIAL_SETUP, true);
            return true;
        }

        return false;
    }

    public void checkPermissionRequired(Context context) {
        checkAndPushPermissionNotification(context);
    }

    public boolean areAllPermissionGranted(Context context) {
        return meterSdkPermissions.areAllPermissionGranted(context);
    }


    /**
     * Cancels the notification with id PERMISSION_REQUEST (1003) through the application context's
     * NotificationManager.
     */
    protected void clearNotification(Context context) {
        final NotificationManager notificationManager = (NotificationManager)
                context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(PermissionsUtility.getInstance().PERMISSION_REQUEST);
    }

    /**
     * Logs only when the permission moves to denied from the unknown or granted state, so repeated
     * denied checks do not log again.
     */
    public boolean isPhonePermissionOn(Context context) {
        if (ContextCompat.checkSelfPermission(
                context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            if (lastPhonePermissionReturnValue == -1 || lastPhonePermissionReturnValue == 1) {
                FDL.d("NMS:" + getClass().getSimpleName(), PHONE_PERMISSION_IS_OFF);
            }
            lastPhonePermissionReturnValue = 0;
            return false;
        }
        lastPhonePermissionReturnValue = 1;
        return true;
    }

    public boolean isAllPermissionsOn(Context context) {
        lastSomePermissionReturnValue = 1;
        return true;
    }

    /**
     * Checks every permission in the list from MeterSdkPermissions, logs each result, and passes
     * it to insertPermissionLogs. An empty list or a null context does nothing.
     */
    public void logAllPermissions(Context context) {
        List<String> list = meterSdkPermissions.getListOfPermission();
        StringBuilder b = new StringBuilder();
        ContentValues cv = new ContentValues();
        int size = list.size();
        if (size > 0 && context != null) {
            for (int i = 0; i < size; i++) {
                String st;
                boolean permission;
                String permissionName = list.get(i);
                // Any status other than GRANTED or DENIED is logged as unknown and recorded as
                // false.
                int permissionStatus = ContextCompat.checkSelfPermission(context, permissionName);
                if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
                    st = PERMISSION_GRANTED;
                    permission = true;
                } else if (permissionStatus == PackageManager.PERMISSION_DENIED) {
                    st = PERMISSION_DENIED;
                    permission = false;
                } else {
                    st = PERMISSION_UNKNOWN;
                    permission = false;
                }
                // The builder is cleared before each line is built, so one buffer serves every
                // loop iteration.
                b.delete(0, b.length());
                b.append(LOG_ALL_PERMISSIONS).append(i).append(SPACE).append(list.get(i)).append(_ST_).append(st);
                FDL.d("NMS:" + getClass().getSimpleName(), b.toString());
                meterSdkPermissions.insertPermissionLogs(context, "permissions", permissionName, permission, cv);
            }
        }
    }

    /**
     * Unlike isNotificationAccessGranted, this checks whether the setting string contains
     * className as a substring, so part of a component name also matches. It writes no preference
     * when the flag is off, and any exception gives false.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean isNotificationListenerServiceEnabled(Context context, String className) {
        if (isFeatureFlagEnable(context, names.FEATURE_FLAG_PERMISSION_NOTIFICATION)) {
            try {
                String enableNotificationListeners = Settings.Secure.getString(context.getContentResolver(), this.ENABLED_NOTIFICATION_LISTENERS);
                FDL.d("NMS:" + getClass().getSimpleName(), NOTIFICATION_ACCESS_PERMISSION + enableNotificationListeners);
                return (enableNotificationListeners != null && enableNotificationListeners.contains(className));
            } catch (Exception e) {
                FDL.e(TAG, "Exception", e);
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Checks run in order: missing runtime permissions first, then usage access, and either one
     * pushes the notification. Only when both pass is a visible notification cleared.
     */
    public void checkAndPushPermissionNotification(Context context) {
        PermissionsUtility permissionsUtility = getInstance();
        if (!areAllPermissionGranted(context)) {
            meterSdkPermissions.pushPermissionNotification(context);
        } else if (!isAppUsageAccess(context)) {
            meterSdkPermissions.pushPermissionNotification(context);
        } else {
            if (MeterSdk.isNotificationVisible()) {
                permissionsUtility.clearNotification(context);
            }
        }
    }

    /**
     * Every call records a permission log row, whatever the result. On denial, the notification is
     * pushed only if none is visible, which avoids duplicates; on grant, a visible one is cleared.
     */
    public boolean isPermissionGranted(Context context, String permissionName) {
        PermissionsUtility permissionsUtility = PermissionsUtility.getInstance();
        boolean insertPermission = false;
        // checkCallingOrSelfPermission also grants when an IPC caller holds the permission, not
        // only this app.
        if ((context.checkCallingOrSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED)) {
            insertPermission = true;
        }
        meterSdkPermissions.insertPermissionLogs(context, "permissions", permissionName, insertPermission, new ContentValues());
        if (!insertPermission) {
            if (!MeterSdk.isNotificationVisible()) {
                meterSdkPermissions.pushPermissionNotification(context);
            }
        } else {
            if (MeterSdk.isNotificationVisible()) {
                permissionsUtility.clearNotification(context);
            }
        }
        return insertPermission;
    }

    /**
     * Checks if the disclaimer is accepted
     * @param context    The application context.
     * @return  boolean  Is the disclaimer accepted.
     */
    public boolean isDisclaimerAccepted(Context context) {
        return params.getBoolPref(context, DISCLAIMER_ACCEPTED, false);
    }

    /**
     * Sets if the disclaimer was accepted.
     * @param   context  The application context.
     * @param   accepted Is the disclaimer accepted.
     */
    public void setDisclaimerAccepted(Context context, boolean accepted) {
        params.putBoolPref(context, DISCLAIMER_ACCEPTED, accepted);
    }

    /**
     * Checks if the notification access is accepted
     * @param   context  The application context.
     * @return  boolean  Is the notification access accepted.
     */
    public boolean isNotificationAccessAccepted(Context context) {
        return params.getBoolPref(context, NOTIFICATIONS_ACCEPTED, false);
    }

    /**
     * Sets if the notification access was accepted.
     * @param   context  The application context.
     * @param   accepted Is the notification access accepted.
     */
    public void setNotificationAccessAccepted(Context context, boolean accepted) {
        params.putBoolPref(context, NOTIFICATIONS_ACCEPTED, accepted);
    }

    /**
     * The instanceof test also covers a null system service, and a device with no adapter reports
     * disabled.
     */
    public boolean isBluetoothEnabled(Context context) {
        Object obj = context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (!(obj instanceof BluetoothManager)) {
            return false;
        }
        BluetoothAdapter adapter = ((BluetoothManager)obj).getAdapter();
        return adapter != null && adapter.isEnabled();
    }


    public String getBluetoothServiceString(Context context) {
        String bluetoothServiceString = "off";
        if (isBluetoothEnabled(context)) {
            bluetoothServiceString = booleanUtil.ON;
        } else {
            bluetoothServiceString = booleanUtil.OFF;
        }
        return bluetoothServiceString;
    }

    public String getBluetoothAppString(Context context) {
        String bluetoothAppString = "denied";
        if (isBluetoothAppGranted(context.getApplicationContext())) {
            bluetoothAppString = booleanUtil.ALLOWED;
        } else {
            bluetoothAppString = booleanUtil.DENIED;
        }
        return bluetoothAppString;
    }

    /**
     * Before API 31 there is no runtime Bluetooth scan permission, so the check passes; from API
     * 31 BLUETOOTH_SCAN must be granted.
     */
    public boolean isBluetoothAppGranted(Context context) {
        // starting android 12 bluetooth permission is needed
        return (Build.VERSION.SDK_INT < 31) || (ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Coarse and fine location must both be granted; background location is required only above
     * API 28, the last level without a separate background permission.
     */
    public boolean isLocationFullPermissionGranted(Context context) {
        Context appContext = context.getApplicationContext();
        return  ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
               (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
               ((Build.VERSION.SDK_INT <= 28) || (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED));
    }
    /**
     * Checks if location is enabled on this device.
     */
    public boolean isLocationServiceEnabled(Context context) {
        Object obj = context.getSystemService(Context.LOCATION_SERVICE);
        if (!(obj instanceof LocationManager)) {
            return false;
        }
        LocationManager manager  = (LocationManager) obj;

        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        // isProviderEnabled may throw IllegalArgumentException if the provider doesn't exist
        try {
            gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(IllegalArgumentException ignored) {}
        try {
            networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(IllegalArgumentException ignored) {}
        return gpsEnabled || networkEnabled;
    }

    /**
     * Coarse location decides denied versus granted, and background location then picks always
     * over when active; fine location is not checked here.
     */
    public String getLocationPermission(Context context, MeterSdkNames names) {
        String name = names.LOCATION_PERMISSION_LEVEL_DENIED;
        if (ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        ) {
            if (ContextCompat.checkSelfPermission(
                    context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
            ) {
                name = names.LOCATION_PERMISSION_LEVEL_ALWAYS;
            } else {
                name = names.LOCATION_PERMISSION_LEVEL_WHEN_ACTIVE;
            }
        }
        return name;
    }

    /**
     * Fine location makes the result precise; anything else, including no location permission at
     * all, is reported as approximate.
     */
    public String getLocationAccuracyPermission(Context context, MeterSdkNames names) {
        String name = names.LOCATION_PERMISSION_LEVEL_APPROXIMATE;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            name = names.LOCATION_PERMISSION_LEVEL_PRECISE;
        }
        return name;
    }

    public String getLocationService(Context context, MeterSdkNames names) {

        String name = PermissionState.ENABLED;
        if (!isLocationServiceEnabled(context)) {
            name = PermissionState.DISABLED;
        }
        return name;
    }

    /**
     * Up to API 28 the result is only allowed or denied. From API 29, coarse plus fine without
     * background gives the partial level, e.g. coarse and fine granted with background denied
     * yields LOCATION_PERMISSION_LEVEL_PARTIAL.
     */
    public String getLocationPermissionString(Context context) {
        String locationPermissionString = "allowed";
        int targetSdkVersion = Build.VERSION.SDK_INT;
        if (targetSdkVersion <= Build.VERSION_CODES.P) {
            if (isLocationFullPermissionGranted(context)) {
                locationPermissionString = booleanUtil.ALLOWED;
            } else {
                locationPermissionString = booleanUtil.DENIED;
            }
        } else {
            boolean coarseLocation = (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            boolean fineLocation = (ContextCompat.checkSelfPermission( context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            if (!coarseLocation || !fineLocation) {
                locationPermissionString = booleanUtil.DENIED;
            } else {
                boolean backgroundLocationGranted = (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
                if (backgroundLocationGranted) {
                    locationPermissionString = booleanUtil.ALLOWED;
                } else {
                    locationPermissionString = names.LOCATION_PERMISSION_LEVEL_PARTIAL;
                }
            }
        }
        return locationPermissionString;
    }

    public String getLocationServiceString(Context context) {
        String locationServiceString = "off";
        if (isLocationServiceEnabled(context)) {
            locationServiceString = booleanUtil.ON;
        } else {
            locationServiceString = booleanUtil.OFF;
        }
        return locationServiceString;
    }

    /**
     * Builds a JSON object with the app-wide notification switch as 1 or 0 and an object mapping
     * each channel id to 1, or to 0 when its importance is IMPORTANCE_NONE. With no channels, the
     * channels object is empty.
     */
    public JSONObject getNotificationsPermissionJson(Context context, MeterSdkNames names) {
        JSONObject json = new JSONObject();
        try {
            json.put(names.NOTIFICATIONS_GLOBAL_PERMISSION, NotificationManagerCompat.from(context).areNotificationsEnabled() ? 1 : 0);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            List<NotificationChannel> notificationChannels = notificationManager.getNotificationChannels();

            JSONObject channels = new JSONObject();
            for (NotificationChannel notificationChannel : notificationChannels) {
                boolean isEnabled = notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                channels.put(notificationChannel.getId(), isEnabled ? 1 : 0);
            }

            json.put(names.NOTIFICATIONS_CHANNELS, channels);
        } catch (JSONException e) {
        }
        return json;
    }

    /**
     * Setting cadence for alarm notification on Bluetooth permissions.
     * Uses the bt_location_permissions_check_interval preference as configuration.
     *
     * @param context         The application context to start AlarmManager
     * @param classInstance   Class receiving the alarm broadcast
     */
    public void setNextAlarmPermissionCheck(Context context, Class<?> classInstance) {
        FDL.d("NMS:" + getClass().getSimpleName(), SET_NEXT_ALARM_PERMISSION_CHECK);

        // The interval comes from the stored preference, falling back to one hour; it is added to
        // elapsedRealtime, so time spent in deep sleep counts while wall-clock changes do not.
        long interval = MeterSdkParams.getInstance().getLongPref(context, names.BT_LOCATION_PERMISSIONS_CHECK_INTERVAL, BT_LOCATION_PERMISSIONS_CHECK_INTERVAL_DEFAULT_MS);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // set() schedules a single, possibly delayed delivery that wakes the device; a new call is
        // needed for each later check.
        alarmManager.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + interval,
                getPermissionNotificationPendingIntent(context, PERMISSION_CHECK_ACTION, classInstance)
        );
    }

    /**
     * Setting cadence for notification on Bluetooth permissions.
     * @param context         The application context to start AlarmManager
     * @param classInstance   Class receiving the alarm broadcast
     */
    public void setNextAlarmPermissionNotificationShow(Context context, Class<?> classInstance) {
        FDL.d("NMS:" + getClass().getSimpleName(), SET_NEXT_ALARM_PERMISSION_SHOW);

        // Falls back to the 24-hour default when no cadence preference is stored.
        long interval = MeterSdkParams.getInstance().getLongPref(context, names.BT_LOCATION_PERMISSIONS_NOTIFICATION_CADENCE, BT_LOCATION_PERMISSIONS_NOTIFICATION_CADENCE_DEFAULT_MS);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + interval,
                getPermissionNotificationPendingIntent(context, NOTIFICATION_PERMISSIONS_SHOW_ACTION, classInstance)
        );
    }

    /**
     * Cancel Alarm for notification on Bluetooth permissions.
     * @param context         The application context to start AlarmManager
     * @param classInstance   Class receiving the alarm broadcast
     */
    public void cancelAlarmPermissionNotificationShow(Context context, Class<?> classInstance) {
        FDL.d("NMS:" + getClass().getSimpleName(), CANCEL_ALARM_PERMISSION_SHOW);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Cancellation works because the rebuilt PendingIntent has the same receiver class, action
        // and request code as the one scheduled by setNextAlarmPermissionNotificationShow.
        alarmManager.cancel(
                getPermissionNotificationPendingIntent(context, NOTIFICATION_PERMISSIONS_SHOW_ACTION, classInstance)
        );
    }

    /**
     * Create PendingIntent to use for Alarm to send a broadcast with given action.
     *
     * @param context         The application context to send a broadcast
     * @param action          Action to set inside of Intent
     * @param classInstance   Class receiving the broadcast
     * @return PendingIntent Intent which will be sent with provided action
     */
    private PendingIntent getPermissionNotificationPendingIntent(Context context, String action, Class<?> classInstance) {
        // FLAG_IMMUTABLE is needed because newer Android versions require a mutability flag, and
        // FLAG_UPDATE_CURRENT reuses any matching PendingIntent and replaces its extras with this
        // intent's.
        final Intent intent = new Intent(context, classInstance);
        intent.setAction(action);
        return PendingIntent.getBroadcast(
                context, NOTIFICATION_PERMISSIONS_SHOW_RESULT_CODE, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    /**
     * Background counts as granted below API 29. For example, coarse and fine granted on API 28
     * gives always; on API 29 without background it gives when active; missing fine gives denied
     * in both cases.
     */
    public String locationPermission(Context context) {
        String permission;

        boolean isBackgroundGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean isForegroundGranted =
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (!isBackgroundGranted || !isForegroundGranted) {
            if (isForegroundGranted) {
                permission = PermissionState.WHEN_ACTIVE;
            } else {
                permission = PermissionState.DENIED;
            }
        } else {
            permission = PermissionState.ALWAYS;
        }

        return permission;
    }

    /**
     * Below API 33 posting notifications needs no runtime permission, so the check passes.
     */
    public boolean postNotification(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns whether this package is exempt from battery optimizations.
     */
    public boolean ignoreBatteryOpt(Context context) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * A flag preference that was never written reads as false, which is why the flag-gated checks
     * take their grant-by-default branches until the flag is stored as true.
     */
    public boolean isFeatureFlagEnable(final Context context, final String featureFlagName) {
        return MeterSdkParams.getInstance().getBoolPref(context, featureFlagName, false);
    }

    public boolean isNotXiaomiOrDeviceNotSecure(Context context) {
        return true;
    }
    
    /**
     * Key names for compliance reporting entries.
     */
    public static abstract class ComplianceConst  {
        public static final String APP_USES_PERMISSION = "appUsagePermission";
        public static final String BLUETOOTH_PERMISSION = "bluetoothPermission";
        public static final String BLUETOOTH_SERVICE = "bluetoothService";
        public static final String NOTIFICATION_LISTENER_PERMISSION = "notificationListenerService";
        public static final String LOCATION_PERMISSION = "locationPermission";
        public static final String POST_NOTIFICATION_PERMISSION = "pushNotificationPermission";
        public static final String ALARMS_AND_REMINDERS_PERMISSION = "alarmsAndRemindersPermission";
        public static final String LOCATION_SERVICE = "locationService";
        public static final String VPN_PERMISSION = "vpnPermission";
        public static final String BATTERY_OPTIMIZATION_PERMISSION = "batteryOptimizationPermission";
        public static final String GATEWAY_RUNNING = "gatewayRunning";
        public static final String ROOTED = "rooted";
        public static final String POWER_SAVING_MODE = "powerSavingMode";
        public static final String FG_SERVICE_RUNNING = "fgServiceRunning";
    }

    /**
     * String values used when reporting permission and service state, such as the results of
     * locationPermission and getLocationService.
     */
    public static abstract class PermissionState {
        public static final String TRUE = "TRUE";
        public static final String FALSE = "FALSE";

        public static final String ALWAYS = "always";
        public static final String ALLOWED = "allowed";
        public static final String WHEN_ACTIVE = "when active";
        public static final String CONNECT = "connect";
        public static final String DISCONNECT = "disconnect";
        public static final String ENABLED = "enabled";
        public static final String DISABLED = "disabled";
        public static final String ON = "on";
        public static final String OFF = "off";
        public static final String DENIED = "denied";
    }
}
