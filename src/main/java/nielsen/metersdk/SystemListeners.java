/*
 * Registers and later releases Android system callbacks: connectivity and Wi-Fi broadcasts, a
 * gateway health broadcast, a data-roaming settings observer, an app-ops watcher for usage-stats
 * access, and a permissions listener. init must run first, because it stores the context that
 * every callback, the observer and deinit rely on. Usage-access changes and permission events go
 * to a single SystemEventsListener that is registered after init. Data-roaming changes are sent
 * back out as the app's own broadcasts.
 */
package nielsen.metersdk;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.listeners.GatewayReceiver;
import nielsen.metersdk.listeners.PermissionsListener;
import nielsen.metersdk.listeners.WiFiReceiver;
import nielsen.metersdk.utilities.ExceptionUtil;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.NetworkUtil;
import nielsen.metersdk.utilities.PermissionsUtility;
import nielsen.metersdk.utilities.TelephonyStatus;

public class SystemListeners {
    private final static String LOG_TAG = "NMS:SystemListeners";
    private TelephonyStatus telephonyStatus;
    private Context mContext;
    public Handler m_Handler;
    private int mRoaming;
    private AppOpsManager.OnOpChangedListener mUsageAccessListener;
    /**
     * Stays null until the first app-ops callback, so the first callback can tell that there is no
     * earlier value.
     */
    private Boolean mUsageAccess;
    private PermissionsListener mPermissionsListener;
    private SystemEventsListener mSystemEventsListener;

    private WiFiReceiver wiFiReceiver;
    private GatewayReceiver gwReciver;
    // The gateway receiver is only registered outside companion mode
    private boolean gwReciverRegistered;

    private BroadcastReceiver mConnectionFilter;

    private DataRoamingObserver mDataRoamingObserver;

    public SystemListeners(){
        telephonyStatus = TelephonyStatus.getInstance();
        mContext = null;
        m_Handler = null;
        mRoaming = 0;
        mUsageAccessListener = null;
        mUsageAccess = null;
        mPermissionsListener = null;
        mSystemEventsListener = null;
        wiFiReceiver = new WiFiReceiver();
        gwReciver = new GatewayReceiver();
        // Only logs when a connectivity broadcast arrives while a network is connected. Exceptions
        // are logged so they do not escape onReceive.
        mConnectionFilter = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (NetworkUtil.getInstance().isConnected(context)) {
                        FDL.d(LOG_TAG,"Active network changed");
                    }
                } catch (Exception ex) {
                    ExceptionUtil.getInstance();
                    FDL.e(LOG_TAG,"Exception",ex);
                }
            }
        };

        mDataRoamingObserver = null;
    }

    public void init(Context context) {
        mContext = context;

        IntentFilter filter_wifi = new IntentFilter();
        filter_wifi.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);                // WIFI NETWORK STATE CHANGE

        IntentFilter filter_con = new IntentFilter();
        filter_con.addAction(ConnectivityManager.CONNECTIVITY_ACTION);                  // NETWORK CONNECTION STATE CHANGE

        IntentFilter filter_gw = new IntentFilter();
        filter_gw.addAction("com.torvetia.mqttsn.health");

        mContext.registerReceiver(mConnectionFilter, filter_con);
        mContext.registerReceiver(wiFiReceiver, filter_wifi);                           // WIFI - Broadcast receiver
        // Companion mode is read once, here. Changing the preference later does not register or
        // unregister the gateway receiver.
        if (!MeterSdkParams.getInstance().getBoolPref(mContext, "companion_mode", false)) {
            mContext.registerReceiver(gwReciver, filter_gw);                            // GATEWAY MQTTSN
            gwReciverRegistered = true;
        }

        // Built only after mContext is set, because the observer's constructor registers itself
        // through mContext.
        mDataRoamingObserver = new DataRoamingObserver();
        startAppUsageListener();

        // Created last. registerSystemEventsListener only forwards the listener to it when it
        // already exists.
        mPermissionsListener = new PermissionsListener(context);
    }

    /**
     * Requires an earlier init, because mContext and mDataRoamingObserver are dereferenced without
     * null checks.
     */
    void deinit() {
        if (mPermissionsListener != null) {
            mPermissionsListener.deinit();
            mPermissionsListener = null;
        }
        // Cleared before the app-ops watcher stops, so a late usage-access callback finds no
        // listener to notify.
        mSystemEventsListener = null;
        stopAppUsageListener();
        mContext.unregisterReceiver(mConnectionFilter);
        mContext.unregisterReceiver(wiFiReceiver);              // WIFI
        if (gwReciverRegistered) {
            mContext.unregisterReceiver(gwReciver);
            gwReciverRegistered = false;
        }
        mDataRoamingObserver.deinit();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startAppUsageListener() {
        // Guards against registering a second watcher if one is already active.
        if(mUsageAccessListener != null)
            return;

        AppOpsManager appOpsManager = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
        mUsageAccessListener = new AppOpsManager.OnOpChangedListener() {
            @Override
            public void onOpChanged(String s, String s1) {
                boolean usageAccess = PermissionsUtility.getInstance().isAppUsagePermitted(mContext);

                // The first callback seeds the cached value with the opposite of the current
                // access, so the comparison below always differs and the listener is notified
                // once. Example: access is true, the cache is seeded false, they differ, the
                // listener is notified and true is stored.
                if (mUsageAccess == null) {
                    mUsageAccess = (usageAccess ? false : true);
                }

                // Unboxes the cached Boolean. It cannot be null here because of the seeding above.
                if (mUsageAccess != usageAccess) {
                    FDL.d(LOG_TAG, "Usage access setting changed");
                    mUsageAccess = usageAccess;
                    if (mSystemEventsListener != null) {
                        mSystemEventsListener.onAppUsageChanged();
                    }
                }
            }
        };

        appOpsManager.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, mContext.getPackageName(), mUsageAccessListener);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopAppUsageListener() {
        if(mUsageAccessListener == null)
            return;

        AppOpsManager appOpsManager = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
        appOpsManager.stopWatchingMode(mUsageAccessListener);
        // Cleared so that a later startAppUsageListener call can register a new watcher.
        mUsageAccessListener = null;
    }

    /**
     * The listener is stored even when init has not run yet. In that case permission events are
     * not wired up and only an error is logged.
     */
    public void registerSystemEventsListener(SystemEventsListener listener) {
        mSystemEventsListener = listener;
        if (mPermissionsListener != null) {
            mPermissionsListener.registerSystemEventsListener(mSystemEventsListener);
        } else {
            ExceptionUtil.getInstance();
            FDL.e(LOG_TAG, "Exception", new Exception());
        }
    }

    /**
     * Returns false when no events listener is registered.
     */
    public boolean isNotificationVisible() {
        if (mSystemEventsListener != null) {
            return mSystemEventsListener.isNotificationVisible(mContext);
        }
        return false;
    }

    /**
     * Watches the secure DATA_ROAMING setting and turns each change into an app broadcast.
     */
    private class DataRoamingObserver extends ContentObserver
    {
        DataRoamingObserver() {
            // A null handler means onChange is dispatched on a binder thread, not the main thread.
            super(null);
            mContext.getContentResolver().registerContentObserver(
                    Settings.Secure.getUriFor(Settings.Secure.DATA_ROAMING), true, this);
        }

        void deinit() {
            mContext.getContentResolver().unregisterContentObserver(this);
        }

        @Override
        public void onChange(boolean selfChange)
        {
            try
            {
                int setting = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.DATA_ROAMING);
                // 0 means roaming is off. Any other value is treated as enabled.
                if (setting == 0)
                {
                    FDL.d(LOG_TAG, "DATA_ROAMING setting becomes disabled");
                    mContext.sendBroadcast(new Intent("nielsen.metersdk.intent.DATA_ROAMING_DISABLED"));
                }
                else
                {
                    FDL.d(LOG_TAG, "DATA_ROAMING setting becomes enabled");
                    mContext.sendBroadcast(new Intent("nielsen.metersdk.intent.DATA_ROAMING_ENABLED"));
                }
            }
            catch (Settings.SettingNotFoundException e)
            {
                // A missing setting is only logged, and no broadcast is sent.
                FDL.e(LOG_TAG, "Unable to retrieve DATA_ROAMING setting");
            }
        }
    }
}
