package nielsen.metersdk;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import nielsen.metersdk.collector.MeterSdkCollector;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.localvpn.VpnListener;
import nielsen.metersdk.localvpn.net.NetworkStateController;
import nielsen.metersdk.meters.AuditMeter;
import nielsen.metersdk.meters.BatteryMeter;
import nielsen.metersdk.meters.media.config.MediaAppConfigurations;
import nielsen.metersdk.models.EventMeterState;
import nielsen.metersdk.networkops.EventLogResponseVisitorBuilder;
import nielsen.metersdk.networkops.ThreadPoolConnector;
import nielsen.metersdk.schema.MeterSdkSchema;
import nielsen.metersdk.utilities.EventLogRequestListener;
import nielsen.metersdk.utilities.FirebaseData;
import nielsen.metersdk.utilities.LocaleUtils;
import nielsen.metersdk.utilities.MeterSdkConstants;
import nielsen.metersdk.utilities.MeterSdkJsonUtility;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.MeterSdkPreferences;
import nielsen.metersdk.utilities.PackagerManagerUtilFactory;
import nielsen.metersdk.utilities.PermissionsUtility;

/**
 * The meter SDK's entry points. The SDK's service starts the diagnostic log, the parameters'
 * schema and the system listeners; the collection starts the meters and the schedules that run
 * the periodic meters and post what they record, and the local VPN meter.
 */
public class MeterSdk {
    private static final String TAG = "NMS:MeterSdk";
    private static final MediaAppConfigurations mediaAppConfigurations = new MediaAppConfigurations();
    private static Vpn vpn;
    private static Vpn.Status vpnStatus;
    private static VpnListener vpnListener;
    private static FcmListener fcmListener;
    private static SystemListeners systemListeners;
    private static BatteryMeter batteryMeter;
    private static AuditMeter auditMeter;
    private static Context scheduleReceiverContext;
    private static String packageName;
    private static String meterVersion;

    /**
     * The business unit that the server gave, else the one of the market the user chose, else
     * null (before either is known).
     */
    public static String getBusinessUnit(Context context) {
        String businessUnit = MeterSdkParams.getInstance().getStringPref(context, MeterSdkNames.getInstance().BUSINESS_UNIT);
        if (businessUnit == null) {
            String market = MeterSdkPreferences.getString(context, MeterSdkNames.getInstance().USER_SELECTED_MARKET, null);
            if (market != null) {
                businessUnit = getBusinessUnit(market);
            }
        }
        return businessUnit;
    }

    /**
     * The business unit that serves a country: iTAM, NPM, else EMM.
     */
    public static String getBusinessUnit(String countryCode) {
        LocaleUtils localeUtils = LocaleUtils.getInstance();
        if (localeUtils.isITAM(countryCode)) {
            return "iTAM";
        } else if (localeUtils.isNPM(countryCode)) {
            return "NPM";
        }
        return "EMM";
    }

    /**
     * Starts the diagnostic log with the stored size and mode, reads the parameters' schema and
     * starts the system listeners (once).
     */
    public static synchronized void startMeterSdkService(Context context) {
        Context appContext = context.getApplicationContext();
        MeterSdkParams params = MeterSdkParams.getInstance();
        MeterSdkNames names = MeterSdkNames.getInstance();
        FDL.startFDL(appContext, params.getIntPref(appContext, names.MAX_DEBUG_LOG_SIZE, FDL.DEFAULT_FDL_MAX_FILE_SIZE_INCR),
                params.getBoolPref(appContext, names.DIAGNOSTIC_MODE, false));
        MeterSdkSchema.getInstance().initSchemas(appContext);
        if (systemListeners == null) {
            systemListeners = new SystemListeners();
            systemListeners.init(appContext);
            systemListeners.registerSystemEventsListener(new SdkSystemEventsListener(appContext));
        }
    }

    /**
     * Stops the system listeners; the diagnostic log goes on.
     */
    public static synchronized void stopMeterSdkService(Context context) {
        if (systemListeners != null) {
            systemListeners.deinit();
            systemListeners = null;
        }
    }

    /**
     * Keeps the new messaging token, which the diagnostic bundle's intents and the server posts
     * carry.
     */
    public static void fcmTokenRefreshed(String token) {
        FirebaseData.getInstance().setToken(token);
        FcmListener listener = fcmListener;
        if (listener != null) {
            listener.onTokenRefreshed(token);
        }
    }

    /**
     * A push message's data goes to the app's listener; without one (the meter is not running)
     * it is only logged.
     */
    public static void fcmDataMessage(Map<String, String> data) {
        FcmListener listener = fcmListener;
        if (listener != null) {
            listener.onDataMessage(data);
        } else {
            FDL.w(TAG, "fcmDataMessage - no listener: " + data);
        }
    }

    /**
     * A push message's notification goes to the app's listener, as its title and text.
     */
    public static void fcmNotificationMessage(RemoteMessage.Notification notification) {
        FcmListener listener = fcmListener;
        if (listener != null) {
            listener.onNotificationMessage(notification.getTitle(), notification.getBody());
        } else {
            FDL.w(TAG, "fcmNotificationMessage - no listener: " + notification.getTitle());
        }
    }

    /**
     * The listener (the running meter) hears the token and the push messages; null removes it.
     */
    public static void setFcmListener(FcmListener listener) {
        fcmListener = listener;
    }

    /**
     * Whether the permission notification is shown; false while the system listeners are stopped.
     */
    public static boolean isNotificationVisible() {
        SystemListeners listeners = systemListeners;
        return listeners != null && listeners.isNotificationVisible();
    }

    /**
     * Starts the collection: the SDK's service, the battery and app audit meters, the package
     * changes that the audit hears, the first snapshot of the installed apps, the meters that run
     * on the collection schedule, and a start event.
     */
    public static synchronized void startCollection(Context context, String packageName) {
        Context appContext = context.getApplicationContext();
        MeterSdk.packageName = packageName;
        startMeterSdkService(appContext);
        if (batteryMeter == null || !batteryMeter.isRunning()) {
            batteryMeter = new BatteryMeter(appContext);
            auditMeter = new AuditMeter(appContext);
            batteryMeter.start();
            auditMeter.start();
            IntentFilter packageFilter = new IntentFilter();
            packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            packageFilter.addDataScheme("package");
            appContext.registerReceiver(packageReceiver, packageFilter);
            new EventMeterState(EventMeterState.START, null).toDB(null, appContext);
            setUpVpn(appContext);
            vpn.setEnabled(auditMeter, true);
        }
        scheduleCollection(appContext);
    }

    /**
     * Stops the meters and the collection schedule, and records why.
     */
    public static synchronized void stopCollection(Context context, EventMeterState.METER_STOP_REASON reason) {
        Context appContext = context.getApplicationContext();
        getAlarmManager(appContext).cancel(getAlarmIntent(appContext, MeterSdkConstants.HOURLY_ID, MeterSdkConstants.COLLECTION_ACTION));
        if (batteryMeter != null && batteryMeter.isRunning()) {
            batteryMeter.stop();
            auditMeter.stop();
            appContext.unregisterReceiver(packageReceiver);
            appContext.unregisterReceiver(disableVpnReceiver);
            vpn.setEnabled(null, false);
            new EventMeterState(EventMeterState.STOP, reason).toDB(null, appContext);
        }
        if (reason == EventMeterState.METER_STOP_REASON.UNREG) {
            MeterSdkParams.getInstance().putBoolPref(appContext, MeterSdkConstants.IS_REGISTERED, false);
        }
    }

    /**
     * Restarts the meters after a fatal error, if they run.
     */
    public static synchronized void restartCollection(Context context) {
        FDL.d(TAG, "restartCollection");
        if (batteryMeter != null && batteryMeter.isRunning()) {
            batteryMeter.stop();
            auditMeter.stop();
            batteryMeter.start();
            auditMeter.start();
        }
    }

    /**
     * Runs the collection every Config.DEFAULT_INTERVAL, from now; each run runs the meters whose
     * interval has passed.
     */
    public static void scheduleCollection(Context context) {
        scheduleRepeating(context, 0, MeterSdkConstants.HOURLY_ID, MeterSdkConstants.COLLECTION_ACTION);
    }

    /**
     * Posts the recorded events every Config.DEFAULT_INTERVAL, the first time one interval from now.
     */
    public static void schedulePosting(Context context, String source, String tag) {
        FDL.d(TAG, "schedulePosting " + source + " " + tag);
        scheduleRepeating(context, MeterSdkConstants.Config.DEFAULT_INTERVAL, MeterSdkConstants.POSTING_ID,
                MeterSdkConstants.POSTING_ACTION);
    }

    /**
     * Sends action every Config.DEFAULT_INTERVAL, the first time firstDelay from now.
     */
    private static void scheduleRepeating(Context context, long firstDelay, int requestCode, String action) {
        Context appContext = context.getApplicationContext();
        registerScheduleReceiver(appContext);
        getAlarmManager(appContext).setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + firstDelay, MeterSdkConstants.Config.DEFAULT_INTERVAL,
                getAlarmIntent(appContext, requestCode, action));
    }

    public static void startLogUploads(Context context, String packageName, String tag) {
        MeterSdk.packageName = packageName;
        MeterSdkParams.getInstance().putBoolPref(context, MeterSdkConstants.IS_REGISTERED, true);
        schedulePosting(context, packageName, tag);
    }

    public static void stopLogUploads(Context context) {
        Context appContext = context.getApplicationContext();
        getAlarmManager(appContext).cancel(getAlarmIntent(appContext, MeterSdkConstants.POSTING_ID, MeterSdkConstants.POSTING_ACTION));
    }

    /**
     * Sets each meter's interval in use to the one that the server gave it, else to
     * Config.DEFAULT_INTERVAL.
     */
    public static void dynamicIntervalSp(Context context) {
        MeterSdkParams params = MeterSdkParams.getInstance();
        MeterSdkConstants constants = MeterSdkConstants.getInstance();
        for (int meterId = 0; meterId < constants.METER_ID_AS_INDEX_TO_PARAM_NAME.length; meterId++) {
            String inUseName = constants.METER_ID_AS_INDEX_TO_PARAM_NAME[meterId];
            if (inUseName != null) {
                long interval = params.getLongPref(context, constants.METER_ID_AS_INDEX_TO_DEFAULT_PARAM_NAME[meterId],
                        MeterSdkConstants.Config.DEFAULT_INTERVAL);
                params.putLongPref(context, inUseName, interval);
            }
        }
    }

    /**
     * The heartbeat, as the server gets it.
     */
    public static JSONObject getHeartbeat(Context context, String packageName, boolean isTestMsg) throws JSONException {
        JSONObject jo = new JSONObject();
        MeterSdkJsonUtility.getInstance().addJSONHeartbeatElement(jo, context, packageName, isTestMsg, "get_heartbeat");
        return jo;
    }

    public static void setMeterVersion(String meterVersion) {
        MeterSdk.meterVersion = meterVersion;
    }

    /**
     * The version of the installed package, else the meter's version that the app set.
     */
    public static String getMeterVersion(Context context, String packageName) {
        PackageInfo packageInfo = PackagerManagerUtilFactory.getInstance().get().getPackageInfo(context, packageName);
        return packageInfo != null && packageInfo.versionName != null ? packageInfo.versionName : meterVersion;
    }

    /**
     * The meter's version that the default configuration of a business unit records: this app's.
     */
    public static String getMeterVersionForBusinessUnit(Context context, String businessUnit) {
        FDL.d(TAG, "getMeterVersionForBusinessUnit " + businessUnit);
        return getMeterVersion(context, context.getPackageName());
    }

    public static boolean isServiceRunning(Context context, String serviceClassName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(serviceClassName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The wait before the next run of a periodic operation: what is left of delay since the last
     * attempt (none when it is overdue, all of it when the clock went back), and no more than is
     * left of maxSinceOnCreate when one is set.
     */
    public static long getSelectedTime(long delay, long timeFromLastAttempt, long totalSinceOnCreate,
                                       long maxSinceOnCreate, StringBuilder builder) {
        long selected = timeFromLastAttempt < 0 ? delay : Math.max(0, delay - timeFromLastAttempt);
        if (maxSinceOnCreate > 0) {
            selected = Math.min(selected, Math.max(0, maxSinceOnCreate - totalSinceOnCreate));
        }
        builder.setLength(0);
        builder.append("getSelectedTime: ").append(selected);
        FDL.d(TAG, builder.toString());
        return selected;
    }

    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent getAlarmIntent(Context context, int requestCode, String action) {
        return PendingIntent.getBroadcast(context, requestCode, new Intent(action).setPackage(context.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static synchronized void registerScheduleReceiver(Context context) {
        if (scheduleReceiverContext != context) {
            IntentFilter filter = new IntentFilter(MeterSdkConstants.COLLECTION_ACTION);
            filter.addAction(MeterSdkConstants.POSTING_ACTION);
            ContextCompat.registerReceiver(context, scheduleReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            scheduleReceiverContext = context;
        }
    }

    /**
     * A package was added, replaced or removed: the app audit runs again.
     */
    private static final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AuditMeter meter = auditMeter;
            if (meter != null) {
                meter.onPackageChange();
            }
        }
    };

    /**
     * The collection and posting alarms: the work runs on the request threads.
     */
    private static final BroadcastReceiver scheduleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Context appContext = context.getApplicationContext();
            MeterSdkCollector collector = MeterSdkCollector.getInstance(appContext);
            if (MeterSdkConstants.COLLECTION_ACTION.equals(intent.getAction())) {
                ThreadPoolConnector.getInstance().processRunnable(() -> collector.runMeters(packageName));
            } else {
                MeterSdkParams params = MeterSdkParams.getInstance();
                if (params.getBoolPref(appContext, MeterSdkConstants.IS_REGISTERED, false)
                        && !params.getBoolPref(appContext, MeterSdkConstants.STOP_UPLOADS, false)) {
                    ThreadPoolConnector.getInstance().processRunnable(() -> collector.postDatatoServer(1,
                            new EventLogRequestListener(appContext, packageName, new EventLogResponseVisitorBuilder()),
                            packageName, false));
                }
            }
        }
    };

    /**
     * The VPN and its status, set up with each start of the meters; the listener hears of it.
     * While the meters run, NetworkStateController.disableVPN's broadcast disables the VPN meter.
     */
    private static synchronized void setUpVpn(Context appContext) {
        vpnStatus = new Vpn.Status(appContext);
        vpn = new Vpn(appContext);
        ContextCompat.registerReceiver(appContext, disableVpnReceiver,
                new IntentFilter(NetworkStateController.ACTION_DISABLE_VPN_INTENT), ContextCompat.RECEIVER_NOT_EXPORTED);
        if (vpnListener != null) {
            vpnListener.onInit();
        }
    }

    private static final BroadcastReceiver disableVpnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MeterSdkParams.getInstance().putBoolPref(context, "disable_vpn", true);
            vpn.setEnabled(null, false);
        }
    };

    /**
     * The VPN, or null while it is not set up.
     */
    public static Vpn getVpn() {
        return vpn;
    }

    /**
     * The listener hears when the VPN is set up, at once if it already is.
     */
    public static synchronized void setVpnListener(VpnListener listener) {
        vpnListener = listener;
        if (vpn != null && listener != null) {
            listener.onInit();
        }
    }

    /**
     * The VPN's status, or null while the VPN is not set up.
     */
    public static Vpn.Status getVpnStatus() {
        return vpnStatus;
    }

    public static MediaAppConfigurations getMediaAppConfigurations() {
        return mediaAppConfigurations;
    }

    /**
     * The media app configurations, which throws while they have not been loaded.
     */
    public static MediaAppConfigurations getMediaAppConfigurationsThrow() throws Exception {
        if (!mediaAppConfigurations.isLoaded()) {
            throw new IllegalStateException("media app configurations not loaded");
        }
        return mediaAppConfigurations;
    }

    /**
     * Whether the device lets the user grant notification access: low-RAM devices do not.
     */
    public static boolean isDeviceNotificationListenerServiceCapable(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return !activityManager.isLowRamDevice();
    }

    /**
     * The SDK's answers to the system listeners: a change of the usage access checks the
     * permission notification again, which is visible while the notification manager shows it.
     */
    private static class SdkSystemEventsListener implements SystemEventsListener {
        private final Context context;

        SdkSystemEventsListener(Context context) {
            this.context = context;
        }

        @Override
        public void onAppUsageChanged() {
            PermissionsUtility.getInstance().checkAndPushPermissionNotification(context);
        }

        @Override
        public boolean isNotificationVisible(Context context) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            for (StatusBarNotification notification : notificationManager.getActiveNotifications()) {
                if (notification.getId() == PermissionsUtility.getInstance().PERMISSION_REQUEST) {
                    return true;
                }
            }
            return false;
        }
    }
}
