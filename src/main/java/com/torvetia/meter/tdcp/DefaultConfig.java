/*
 * Writes the device's default identity into MeterSdkParams, then returns the result of loading the
 * remaining params. The values stored are the subscriber id (only with phone-state permission),
 * manufacturer, model, brand, product, serial, OS release, Android id, the config version and,
 * when asked, the meter version. The remaining params are loaded by delegating to the
 * format-specific default config from TdcpFormatFactory. One shared instance is used, which
 * matters for the firstTime flag.
 */
package com.torvetia.meter.tdcp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.torvetia.meter.ServerConfigType;

import java.util.List;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.CrashlyticsUtil;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.PermissionsUtility;
import nielsen.metersdk.utilities.Utility;

/**
 * Set the SDK to default configuration
 */
public class DefaultConfig {

    public static DefaultConfig getInstance() {
        return instance;
    }

    // OBJECTS
    private final String LOG_TAG = "NMS:DefaultConfig";

    // FUNCTION NAME
    private final String SET_DEFAULT_CONFIG = "setDefaultConfig";
    private final String SET_DEFAULT_TELEPHONY = "setDefaultTelephony";

    // NOTIFICATION MESSAGES
    private final String DEVICE = " Device=";
    private final String MODEL = " Model=";
    private final String SERIAL = " Serial=";
    private final String ANDROID_ID = " Android id=";
    private final String METER_VERSION = " Hardcoded meter version=";
    private final String SUBSCRIBER_ID = " SubscriberID=";
    private final String ANDROID_OS = "Android-OS-";

    // DEPENDENCIES
    private static final DefaultConfig instance = new DefaultConfig();
    private final Config config;
    private final MeterSdkParams tdcpParams;

    /**
     * Set to false after the first SecurityException from getSubscriberId, so later calls on the
     * shared instance report that case only once.
     */
    private boolean firstTime;

    /**
     * Constructor
     */
    public DefaultConfig() {
        this.config = Config.getInstance();
        this.tdcpParams = MeterSdkParams.getInstance();
        this.firstTime = true;
    }

    /**
     * loadParams
     * @param context The context with which to load the params
     * @param businessUnit The business unit to use
     * @param serverConfigType The server config type
     * @param headers The headers to use
     * @return Whether it was successful
     */
    private boolean loadParams(String LOG_TAG, Context context, String businessUnit, ServerConfigType serverConfigType, List<String> headers) {
        // Headers are passed through as given; setDefaultConfig passes null and returns this
        // boolean as its own result.
        return TdcpFormatFactory.getInstance().getDefaultConfig().loadParams(LOG_TAG, context, businessUnit, serverConfigType, headers);
    }

    /**
     * Set the default configuration
     * @param context The context with which to fetch information to set to default
     * @param businessUnit The business unit to use
     */
    @SuppressLint("HardwareIds")
    public boolean setDefaultConfig(Context context, String businessUnit, ServerConfigType serverConfigType, boolean setDefaultMeterVersion, String LOG_TAG) {
        FDL.d(LOG_TAG, SET_DEFAULT_CONFIG);

        // Telephony
        this.setDefaultTelephony(context, LOG_TAG);

        // The Build values are read once, so the same strings are both stored and logged.
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String serial = Build.SERIAL;

        this.updateBuildVersion(context);

        tdcpParams.putStringPref(context, "manufacturer", manufacturer);
        tdcpParams.putStringPref(context, "model", model);
        tdcpParams.putStringPref(context, "brand", Build.BRAND);
        tdcpParams.putStringPref(context, "product", Build.PRODUCT);
        tdcpParams.putStringPref(context, "serial_number", serial);

        // The meter version is looked up even when it is not stored, because it is also logged
        // below.
        String meterVersion = MeterSdk.getMeterVersionForBusinessUnit(context, businessUnit);
        if (setDefaultMeterVersion) {
            tdcpParams.putStringPref(context, "meter_version", meterVersion);
        }

        String androidId = Utility.getAndroidId(context);
        tdcpParams.putStringPref(context, "android_id", androidId);

        // Stores CURRENT_CONFIG_VERSION (12) under config_version; the current version and
        // Integer.MAX_VALUE are passed as the other two int arguments.
        tdcpParams.putIntPref(context, config.CONFIG_VERSION, config.CURRENT_CONFIG_VERSION, config.CURRENT_CONFIG_VERSION, Integer.MAX_VALUE);

        FDL.d(LOG_TAG, SET_DEFAULT_CONFIG + DEVICE + manufacturer + MODEL + model + SERIAL + serial + ANDROID_ID + androidId + METER_VERSION + meterVersion);

        // Bundle needed values
        return this.loadParams(LOG_TAG, context, businessUnit, serverConfigType, null);
    }

    /**
     * Set telephony
     * @param LOG_TAG The log tag to append
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    private void setDefaultTelephony(Context context, String LOG_TAG) {
        if (PermissionsUtility.getInstance().isPermissionGranted(context, "android.permission.READ_PHONE_STATE")) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Stays null if the manager is unavailable or the lookup throws, and null is then
            // written as msid.
            String subscriberId = null;
            if (telephonyManager != null) {
                try {

                    subscriberId = telephonyManager.getSubscriberId();
                } catch (SecurityException securityException) {
                    // Only the first SecurityException is reported; any other exception is
                    // reported every time.
                    if (firstTime) {
                        firstTime = false;
                        CrashlyticsUtil.getInstance().e(LOG_TAG, "Exception", securityException);
                    }
                } catch (Exception e) {
                    CrashlyticsUtil.getInstance().e(LOG_TAG, "Exception", e);
                }
            }
            FDL.d(LOG_TAG, SET_DEFAULT_TELEPHONY + SUBSCRIBER_ID + subscriberId);
            tdcpParams.putStringPref(context, "msid", subscriberId);
        } else {
            // Without the permission msid is left as it was, and the warning uses this class's own
            // tag, not the caller's.
            FDL.w(this.LOG_TAG, "Read Phone State Permission is off");
        }
    }

    /**
     * updateBuildVersion
     */
    private void updateBuildVersion(Context context) {
        // Stored as a prefixed string; for example, release 13 becomes Android-OS-13.
        String os = ANDROID_OS + Build.VERSION.RELEASE;
        tdcpParams.putStringPref(context, "os", os);
    }
}
