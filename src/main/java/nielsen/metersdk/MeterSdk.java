package nielsen.metersdk;

import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.meters.media.config.MediaAppConfigurations;
import nielsen.metersdk.schema.MeterSdkSchema;
import nielsen.metersdk.utilities.FirebaseData;
import nielsen.metersdk.utilities.LocaleUtils;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.MeterSdkPreferences;
import nielsen.metersdk.utilities.PermissionsUtility;

/**
 * The meter SDK's entry points. The SDK's service starts the diagnostic log, the parameters'
 * schema and the system listeners; the collection and the VPN join it in the later parts.
 */
public class MeterSdk {
    private static final String TAG = "NMS:MeterSdk";
    private static final MediaAppConfigurations mediaAppConfigurations = new MediaAppConfigurations();
    private static Vpn.Status vpnStatus;
    private static SystemListeners systemListeners;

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
    }

    /**
     * Whether the permission notification is shown; false while the system listeners are stopped.
     */
    public static boolean isNotificationVisible() {
        SystemListeners listeners = systemListeners;
        return listeners != null && listeners.isNotificationVisible();
    }

    /**
     * Restarts the collection after a fatal error. No meter collects yet, so there is nothing to
     * restart.
     */
    public static void restartCollection(Context context) {
        FDL.d(TAG, "restartCollection");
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
