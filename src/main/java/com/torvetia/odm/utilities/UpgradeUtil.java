/*
 * Detects and runs the upgrade of the meter app's configuration after an app update, either from
 * an older legacy install or from an earlier version of this app. handleUpgrade, also reached
 * through handleRetry, picks the case from the stored and packaged meter versions, then runs
 * processLegacyUpgrade or processNormalUpgrade on a new thread. Both paths load a default config
 * and need a stored panelist id; with a network available they then start an upgrade message
 * exchange with the server. Each failure these methods detect goes to the caller's Handler as an
 * UPGRADE_FAILED message with a negative code. The singleton keeps the upgrading state and type in
 * memory, while preference flags let a legacy upgrade resume on later runs until fail or done
 * clears them.
 */
package com.torvetia.odm.utilities;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.torvetia.meter.MeterAppMessageType;
import com.torvetia.meter.MeterSdkWrapperIntents;
import com.torvetia.meter.tdcp.DefaultConfig;
import com.torvetia.meter.tdcp.TdcpSendUpgradeMsg;
import com.torvetia.meter.tdcp.UpgradeResponses;
import com.torvetia.meter.utilities.MeterVersionUtil;
import com.torvetia.meter.utilities.PLVUtil;
import com.torvetia.odm.BuildConfig;
import com.torvetia.odm.R;
import com.torvetia.odm.metersdkapplication.Notificator;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.net.ConnectionTracker;
import nielsen.metersdk.utilities.CrashlyticsUtil;
import nielsen.metersdk.utilities.LegacyUtility;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.NetworkUtil;
import nielsen.metersdk.utilities.NielsenThreadFactory;

public class UpgradeUtil {



    /**
     * Eagerly created shared instance; the in-memory upgrading state below lives in it, so callers
     * must go through getInstance to see the same state.
     */
    private static final UpgradeUtil instance = new UpgradeUtil();

    private final String LOG_TAG = "NMS:UpgradeUtil";

    private final MeterSdkParams meterSdkParams = MeterSdkParams.getInstance();
    private final ConnectionTracker connectionTracker = ConnectionTracker.getInstance();
    private final UpgradeResponses upgResponses = UpgradeResponses.getInstance();
    private final MeterSdkWrapperIntents meterSdkWrapperIntents = MeterSdkWrapperIntents.getInstance();
    private final MeterVersionUtil meterVersionUtil = MeterVersionUtil.getInstance();

    public enum UpgradeType { LEGACY, NORMAL, NONE }
    /**
     * UPGRADING_LEGACY_CONFIG marks a legacy upgrade in progress so isLegacyUpgrade keeps
     * returning true on later runs; the two UPGRADED_ keys record finished steps so a repeated
     * legacy upgrade skips them.
     */
    public final String UPGRADING_LEGACY_CONFIG = "upgrading_legacy_config";
    public final String UPGRADED_LEGACY_CONFIG = "upgraded_legacy_config";
    public final String UPGRADED_DEFAULT_CONFIG = "upgraded_default_config";

    /**
     * Preference names and defaults for upgrade retries; the default interval is 1 * 60 * 1000 =
     * 60000 ms, one minute, and done resets the stored retry count to 0.
     */
    public final String RETRY_COUNT_NAME = "retry_count";
    public final String UPGRADE_RETRY_INTERVAL_NAME = "upgrade_retry_interval";
    public final String MAX_UPGRADE_RETRY_COUNT_NAME = "upgrade_retry_max";
    public final long UPGRADE_RETRY_INTERVAL_DEFAULT = 1 * 60 * 1000;
    public final int MAX_UPGRADE_RETRY_COUNT_DEFAULT = 12;

    /**
     * Held in memory only and changed through setUpgrading or clearPanelistIdAndEulaData;
     * upgradeType counts only while isUpgrading is true, as getUpgradeType masks it to NONE
     * otherwise.
     */
    private boolean isUpgrading = false;
    private UpgradeType upgradeType = UpgradeType.NONE;

    private final String IS_LEGACY_UPGRADE = "isLegacyUpgrade: ";

    private final String LEGACY_UPGRADE_ALREADY_STARTED = " isLegacyUpgradeStarted: ";
    private final String LEGACY_UPGRADE_NEW_METER_VERSION = " , new meter version: ";
    private final String LEGACY_UPGRADE_OLD_METER_VERSION = ", old meter version: ";
    private final String UPGRADE_FROM_LEGACY_APP = "processLegacyUpgrade - Upgraded from legacy app, extracting old config...";
    private final String UPGRADE_FROM_LEGACY_APP_ = "processLegacyUpgrade - defaultConfigOk: ";
    private final String FAILURE_TO_READ_LEGACY_CONFIG = "processLegacyUpgrade - Failure to read legacy config!";

    private final String UPGRADE_FROM_NORMAL_APP = "processNormalUpgrade";
    private final String UPGRADE_FROM_NORMAL_APP_ = "processNormalUpgrade - defaultConfigOk: ";

    private final String CLEAR_PANELISTID_EULA_DATA = "clearPanelistIdAndEulaData - Clearing panelist Id and EULA data...";

    private final String HANDLE_RETRY = "handleRetry - context: ";

    private final String IS_NORMAL_UPGRADE = "isNormalUpgrade: ";
    private final String CLEAN_INSTALL_OR_SAME_VERSION = "handleUpgrade - clean install or same version";

    private final String PANELIST_ID = ", panelistId: ";
    private final String FAILURE_TO_READ_DEFAULT_CONFIG = "Failure to read default config!";
    private final String FAILURE_PANELIST_ID_WAS_EMPTY = "panelist id returned was empty";
    private final String FAILURE_NO_NETWORK = "Failure to download tokens and new config - no network!";


    public UpgradeUtil() {
    }

    public static UpgradeUtil getInstance() {
        return instance;
    }

    public void processLegacyUpgrade(final Context context, final Handler handler) {
        FDL.d(LOG_TAG, UPGRADE_FROM_LEGACY_APP);
        // Set before any step, so if the process stops mid-upgrade isLegacyUpgrade still returns
        // true next time and the legacy path runs again.
        meterSdkParams.putBoolPref(context, UPGRADING_LEGACY_CONFIG, true);
        setUpgrading(context, true);
        upgradeType = UpgradeType.LEGACY;

        // Update the notification channel if needed.
        Notificator.getInstance(context).updateChannelIfNeeded();

        // Upgrade the legacy config only once; success is remembered in the prefs.
        boolean legacyConfigOk = meterSdkParams.getBoolPref(context, UPGRADED_LEGACY_CONFIG, false);
        if ( !legacyConfigOk ) {
            legacyConfigOk = LegacyConfigUtil.getInstance().upgradeLegacyConfig(context);
            if (legacyConfigOk)
                meterSdkParams.putBoolPref(context, UPGRADED_LEGACY_CONFIG, true);
        }

        if (legacyConfigOk) {
            // setDefaultConfig's return value is inverted, so a false return counts as success; a
            // success from an earlier run is read from the prefs instead.
            boolean defaultConfigOk = meterSdkParams.getBoolPref(context, UPGRADED_DEFAULT_CONFIG, false);
            if (!defaultConfigOk)
                defaultConfigOk = !DefaultConfig.getInstance().setDefaultConfig(context, "com.torvetia.companionapp", BuildConfig.serverConfigType, false, LOG_TAG);

            String panelistId = meterSdkParams.getStringPref(context, "panelist_id");
            FDL.d(LOG_TAG, UPGRADE_FROM_LEGACY_APP_ + defaultConfigOk + PANELIST_ID + panelistId);
            // The panelist id is checked first, so an empty id gives -910 even when the default
            // config loaded.
            if (TextUtils.isEmpty(panelistId)) {
                fail(context, handler, -910, FAILURE_PANELIST_ID_WAS_EMPTY);
            } else if (defaultConfigOk) {
                // Recorded only when an id is present, so a run that stops on -910 loads the
                // default config again next time.
                meterSdkParams.putBoolPref(context, UPGRADED_DEFAULT_CONFIG, true);
                getTokensAndConfigFromServer(context, handler);
            } else {
                fail(context, handler, -902, FAILURE_TO_READ_DEFAULT_CONFIG);
            }
        } else {
            fail(context, handler, -901, FAILURE_TO_READ_LEGACY_CONFIG);
        }
    }



    /**
     * Unlike the legacy path, loads the default config on every call and records no progress
     * flags; the failure order is the same, -910 for an empty panelist id before -902 for the
     * config.
     */
    public void processNormalUpgrade(final Context context, final Handler handler) {
        FDL.d(LOG_TAG, UPGRADE_FROM_NORMAL_APP);
        setUpgrading(context, true);
        upgradeType = UpgradeType.NORMAL;

        boolean defaultConfigOk = !DefaultConfig.getInstance().setDefaultConfig(context, "com.torvetia.companionapp", BuildConfig.serverConfigType, false, LOG_TAG);

        String panelistId = meterSdkParams.getStringPref(context, "panelist_id");
        FDL.d(LOG_TAG, UPGRADE_FROM_NORMAL_APP_ + defaultConfigOk + PANELIST_ID + panelistId);
        if (TextUtils.isEmpty(panelistId))  {
            fail(context, handler, -910, FAILURE_PANELIST_ID_WAS_EMPTY);
        } else if (defaultConfigOk)
            getTokensAndConfigFromServer(context, handler);
        else
            fail(context, handler, -902, FAILURE_TO_READ_DEFAULT_CONFIG);
    }

    /**
     * True when a legacy upgrade was already started, or when the old-style store holds a
     * non-empty meter_version and the new store holds none; for example, old "x" with new null
     * gives true, while old "x" with new "y" gives false unless the started flag is set.
     */
    public boolean isLegacyUpgrade(Context context) {
        boolean isLegacyUpgrade;

        boolean isLegacyUpgradeStarted = meterSdkParams.getBoolPref(context, UPGRADING_LEGACY_CONFIG, false);

        // get the meter version stored in the new way
        String new_meter_version = meterSdkParams.getStringPref(context, "meter_version", null);

        // Check for the old key, if the legacy version is not null but the new version is null we need to handle the legacy upgrade.
        String old_meter_version = LegacyUtility.getInstance().getStringPrefLegacy(context, "meter_version", null);

        isLegacyUpgrade = isLegacyUpgradeStarted || (!TextUtils.isEmpty(old_meter_version) && new_meter_version == null);
        FDL.d(LOG_TAG, IS_LEGACY_UPGRADE + isLegacyUpgrade + LEGACY_UPGRADE_ALREADY_STARTED + isLegacyUpgradeStarted + LEGACY_UPGRADE_NEW_METER_VERSION + new_meter_version + LEGACY_UPGRADE_OLD_METER_VERSION + old_meter_version);
        return isLegacyUpgrade;
    }

    /**
     * Compares the packaged meter version with the stored one: a null stored value means a first
     * run and gives false, equal strings give false, and any difference, including a null packaged
     * version, gives true.
     */
    public boolean isNormalUpgrade(Context context) {
        boolean isNormalUpgrade = false;

        String appId = "com.torvetia.companionapp";

        String meterVersionStr = MeterSdk.getMeterVersion(context, appId);
        FDL.d(LOG_TAG, "hasMeterBeenUpdated, package meter version: " + meterVersionStr);
        String installedMeterVersionStr = meterSdkParams.getStringPref(context, "meter_version", null);

        if (installedMeterVersionStr != null) {  // If not, this is the first load of this app, so there's nothing to check.
            FDL.d(LOG_TAG, "hasMeterBeenUpdated, stored meter version: " + installedMeterVersionStr);
            if (installedMeterVersionStr.equals(meterVersionStr)) {
                FDL.d(LOG_TAG, "hasMeterBeenUpdated, Meter has not been updated.");
            }
            else
                isNormalUpgrade = true;
        }

        FDL.d(LOG_TAG, IS_NORMAL_UPGRADE + isNormalUpgrade);
        return isNormalUpgrade;
    }

    public boolean isUpgrading() {
        return  isUpgrading;
    }

    /**
     * Ends the upgrade state without a broadcast and invalidates the panelist; the
     * UPGRADING_LEGACY_CONFIG pref is left as it is.
     */
    public void clearPanelistIdAndEulaData(Context context) {
        FDL.d(LOG_TAG, CLEAR_PANELISTID_EULA_DATA);
        setUpgrading(context, false);
        upgradeType = UpgradeType.NONE;
        PLVUtil.getInstance().invalidatePanelist(context);
    }



    public UpgradeType getUpgradeType() {
        return isUpgrading() ? upgradeType : UpgradeType.NONE;
    }


    /**
     * Clears the legacy in-progress pref so later checks no longer force the legacy path, but
     * leaves isUpgrading and the UPGRADED_ flags set. The message carries the code in both arg1
     * and arg2 and the reason as obj: -901 legacy config, -902 default config, -910 empty panelist
     * id, -705 no network.
     */
    private void fail(final Context context, final Handler handler, final int response_code, final String reason) {
        meterSdkParams.putBoolPref(context, UPGRADING_LEGACY_CONFIG, false);
        handler.sendMessage(Message.obtain(handler, MeterAppMessageType.UPGRADE_FAILED.getValue(), response_code, response_code, reason));
    }


    private void getTokensAndConfigFromServer(Context context, final Handler handler) {
        if (NetworkUtil.getInstance().isConnectionAvailable(context)) {
            // Reads the type set by the calling process method, which it assigns before reaching
            // here, so the exchange knows whether it is a legacy upgrade.
            final boolean isLegacyUpgrade = getUpgradeType() == UpgradeType.LEGACY;
            new TdcpSendUpgradeMsg(isLegacyUpgrade).start(context, handler, "com.torvetia.companionapp");
        } else {
            fail(context, handler, -705, FAILURE_NO_NETWORK);
        }
    }


    /**
     * Needs hasMeterBeenUpdated and either upgrade case; when both cases hold, the legacy path
     * wins. A true return only means the worker thread was started, and the outcome arrives later
     * on the handler.
     */
    public boolean handleUpgrade(final Context context, final Handler handler) {

        boolean hasMeterBeenUpdated = meterVersionUtil.hasMeterBeenUpdated(context, "com.torvetia.companionapp");
        final boolean isLegacyUpgrade = isLegacyUpgrade(context);
        final boolean isNormalUpgrade = isNormalUpgrade(context);

        if (hasMeterBeenUpdated && (isLegacyUpgrade || isNormalUpgrade)) {
            Runnable upgradeRunnable = new Runnable() {
                final String TAG = "NMS:MeterUpgradeReceiver:UpgradeRunnable";

                @Override
                public void run() {
                    try {
                        // Crash reporting is set up on the worker thread itself; an exception here
                        // is logged but sends no message to the handler.
                        CrashlyticsUtil.getInstance().onCreate(context);
                        FDL.d(TAG, "onStart");

                        if (isLegacyUpgrade) {
                            processLegacyUpgrade(context, handler);
                        } else if (isNormalUpgrade) {
                            processNormalUpgrade(context, handler);
                        }
                    } catch (Exception e) {
                        CrashlyticsUtil.getInstance().e(TAG, "Exception", e);
                    }
                }
            };

            NielsenThreadFactory.getInstance().getInstance(upgradeRunnable, LOG_TAG).start();
            return true;
        } else {
            FDL.d(LOG_TAG, CLEAN_INSTALL_OR_SAME_VERSION);
        }
        return false;
    }

    /**
     * A null context returns false with no broadcast; otherwise the "upgrading config" state is
     * broadcast before the whole upgrade decision runs again.
     */
    public boolean handleRetry(final Context context, final Handler handler) {
        FDL.d(LOG_TAG, HANDLE_RETRY + context);
        if (context != null) {
            Intent intent = new Intent("com.torvetia.intent.ACTION_UPDATE_UPGRADE_STATE");
            intent.putExtra("state", R.string.upgrading_config);
            context.sendBroadcast(intent);

            return handleUpgrade(context, handler);
        }
        return false;
    }

    /**
     * Clears the in-progress pref, the retry count (stored within the full int range) and old_key;
     * the UPGRADED_ flags are not touched here.
     */
    public void done(final Context context) {
        meterSdkParams.putBoolPref(context, UPGRADING_LEGACY_CONFIG, false);
        meterSdkParams.putIntPref(context, RETRY_COUNT_NAME, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        meterSdkParams.putStringPref(context, "old_key", null);

        // done upgrading
        setUpgrading(context, false);
    }

    /**
     * Broadcasts only when entering the upgrading state, so context must be non-null then; leaving
     * the state sends nothing.
     */
    private void setUpgrading(final Context context, final boolean isUpgrading) {
        this.isUpgrading = isUpgrading;

        if (isUpgrading) {
            // Broadcast the loading state.
            Intent intent = new Intent("com.torvetia.intent.ACTION_UPDATE_UPGRADE_STATE");
            intent.putExtra("state", R.string.upgrading_loading);
            context.sendBroadcast(intent);
        }
    }
}
