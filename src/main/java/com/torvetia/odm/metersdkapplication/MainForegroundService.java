package com.torvetia.odm.metersdkapplication;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.torvetia.meter.LoginHelperFactory;
import com.torvetia.meter.MeterSdkWrapper;
import com.torvetia.meter.MeterSdkWrapperConstants;
import com.torvetia.meter.MeterSdkWrapperIntents;
import com.torvetia.meter.MeterUIInteractions;
import com.torvetia.meter.eula.EulaUtil;
import com.torvetia.meter.models.compliance.ParamItem;
import com.torvetia.meter.repository.ComplianceRepository;
import com.torvetia.meter.service.ComplianceAPIService;
import com.torvetia.mqcp.mqttsn_gateway.GatewayAdapter;
import com.torvetia.odm.BuildConfig;
import com.torvetia.odm.meter.EMMMeterSdk;
import com.torvetia.odm.meter.EMMMeterSdkWrapperListener;
import com.torvetia.odm.companion.util.crypto.AuthorityUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.models.EventBrowser;
import nielsen.metersdk.models.TypedUrl;
import nielsen.metersdk.utilities.AndroidConstants;
import nielsen.metersdk.utilities.CommonSeps;
import nielsen.metersdk.utilities.CrashlyticsUtil;
import nielsen.metersdk.utilities.LocaleUtils;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.MeterSdkPreferences;

public class MainForegroundService extends Service {

    public static final String AUTHORITY_HASHED_KEY = "AUTHORITY_HASHED_KEY= ";
    public static final String AUTHORITY_SRC_PACKAGE = "AUTHORITY_SRC_PACKAGE= ";
    public static final String AUTHORITY_UAID = "AUTHORITY_UAID= ";
    public static final String RESTORE_PERSISTENT_NOTIFICATION = "com.torvetia.intent.RESTORE_PERSISTENT_NOTIFICATION";
    public static final String UAID_URL = "https://%1$s.broadcastintent.imrworldwide.com";

    public static boolean initialized = false;

    private final String LOG_TAG = "NMS:" + MainForegroundService.class.getSimpleName();

    private final CrashlyticsUtil crashlyticsUtil = CrashlyticsUtil.getInstance();
    private final AndroidConstants androidConstants = AndroidConstants.getInstance();
    private final MeterSdkWrapperIntents meterSdkWrapperIntents = MeterSdkWrapperIntents.getInstance();
    private final LocaleUtils localeUtils = LocaleUtils.getInstance();
    private final MeterSdkParams params = MeterSdkParams.getInstance();
    private final MeterSdkNames names = MeterSdkNames.getInstance();
    private final ComplianceAPIService complianceAPIService = new ComplianceAPIService(new ComplianceRepository());
    private final String PROMOTE_SERVICE_TO_FOREGROUND = "promoteServiceToForeground";
    private final String PACKAGE = "package";
    private final String ITAM_DENMARK_DOES_NOT_USE_FOREGROUND_SERVICE = "iTAM Denmark does not use Foreground Service";
    private final String COMPANION_APP_DOES_NOT_USE_FOREGROUND_SERVICE = "Companion app does not use Foreground Service";
    private final String ITAM_MODE = "itamMode, countryId: ";
    private final String OKTA_STR = ", oktaLoginHelper: ";

    private final MeterSdkWrapper meterSdkWrapper = new MeterSdkWrapper(this, "com.torvetia.companionapp",
            BuildConfig.serverConfigType, new EMMMeterSdkWrapperListener(this, PostLoginHelperFactory.getInstance()), new EMMMeterSdk(this));

    private static boolean packageBroadcastReceiverRegistered = false;
    private boolean notificationBroadcastReceiverRegistered = false;
    private boolean loadingLevelBroadcastReceiverRegistered = false;
    private boolean adIdBroadcastReceiverRegistered = false;

    private Intent startIntent;

    private LoadingLevel postLoginLoadingLevel;
    private LoadingLevel postEulaLoadingLevel;
    private final List<LoadingLevel> loadingLevelList = new ArrayList<>();

    private final PackageProcessor PRE_LOGIN_PACKAGE_PROCESSOR = new PackageProcessor();
    private final PackageProcessor POST_LOGIN_PACKAGE_PROCESSOR = new PostLoginPackageProcessor();
    private PackageProcessor packageProcessor = PRE_LOGIN_PACKAGE_PROCESSOR;

    /** @noinspection Anonymous2MethodRef*/
    private final BroadcastReceiver packageBroadcastReceiver = new BroadcastReceiver() {

        private final String TAG = "NMS:PackageBroadcastReceiver";

        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                FDL.d(TAG, "onReceive - intent: " + intent);
                packageProcessor.process(getApplicationContext(), intent);
            } catch (Exception e) {
                crashlyticsUtil.e(TAG, "Exception", e);
            }
        }
    };

    private final BroadcastReceiver notificationBroadcastReceiver = new BroadcastReceiver() {
        private final String TAG = "NMS:NotificationBroadcastReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                FDL.d(TAG, "onReceive - intent: " + intent);

                // Restoring the notification follows the same mode rules as onStartCommand. iTAM
                // and companion installs never promote the service to the foreground.
                if (itamMode()) {
                    FDL.d(LOG_TAG, ITAM_DENMARK_DOES_NOT_USE_FOREGROUND_SERVICE);
                    return;
                } else if (companionMode()) {
                    FDL.d(LOG_TAG, COMPANION_APP_DOES_NOT_USE_FOREGROUND_SERVICE);
                    return;
                }

                promoteServiceToForeground();

            } catch (Exception e) {
                crashlyticsUtil.e(LOG_TAG, "Exception", e);
            }
        }
    };

    private final BroadcastReceiver loadingLevelBroadcastReceiver = new BroadcastReceiver() {
        private final String TAG = LOG_TAG + ":" + "LoadingLevelBroadcastReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                FDL.d(TAG, "onReceive - intent: " + intent);

                if (intent != null) {
                    String action = intent.getAction();
                    FDL.d(TAG, "onReceive - action: " + action);

                    // The loading-level list keeps the pre-login level at index 0 for the life of
                    // the service; the actions below only add levels after it or trim back to it.
                    if (action == meterSdkWrapperIntents.PRE_LOGIN_LOADING_LEVEL) {
                        // Going back to pre-login clears the signing-in flag and drops every level
                        // after index 0, so a later post-login broadcast can add its level again.
                        MeterSdkParams.getInstance().putBoolPref(context, MeterSdkWrapperConstants.getInstance().SIGNING_IN, false);
                        while (loadingLevelList.size() > 1)
                            loadingLevelList.remove(loadingLevelList.size() - 1);
                    } else if (action == meterSdkWrapperIntents.POST_LOGIN_LOADING_LEVEL) {
                        setPostLoginLoadingLevel();
                    } else if (action == meterSdkWrapperIntents.POST_EULA_LOADING_LEVEL) {
                        // The post-EULA level is added only while the list holds fewer than three
                        // levels, so a repeated broadcast does not add it twice once the list is
                        // full.
                        if (loadingLevelList.size() < 3) {
                            if (postEulaLoadingLevel != null) {
                                loadingLevelList.add(postEulaLoadingLevel);
                            } else
                                FDL.e(LOG_TAG, "Exception", new Exception());
                        }
                    } else if (action == meterSdkWrapperIntents.PRE_LOGIN_LOADING_LEVEL_INITIALIZED) {
                        String selectedMarket = MeterSdkPreferences.getString(context, names.USER_SELECTED_MARKET, "");

                        // The gateway is cold-started only when it is enabled and the selected
                        // market is Norway. Its config is read first, before the adapter starts.
                        // An unset market reads as an empty string and never matches.
                        if (params.getBoolPref(context, names.GATEWAY_IS_ENABLED, false)) {
                            // check if current active market is Norway
                            if (selectedMarket.compareTo(MeterSdkNames.getInstance().NO) == 0) {
                                PanelTools pt = PanelTools.getInstance();
                                pt.getGatewayConfig(context);

                                GatewayAdapter gatewayAdapter = GatewayAdapter.getInstance(context);
                                gatewayAdapter.coldStartGateway();
                                gatewayAdapter.setupWakeUpAlarm();
                            }
                        }

                        // When the EULA is already accepted or skipped at init time, the
                        // post-login level starts at once instead of waiting for a POST_LOGIN
                        // broadcast.
                        if (EulaUtil.getInstance().isEulaAcceptedOrSkipped(context)) {
                            setPostLoginLoadingLevel();
                        }
                    }
                }
            } catch (Exception e) {
                crashlyticsUtil.e(LOG_TAG, "Exception", e);
            }
        }

        // Adds the post-login level only when the list holds just the pre-login level, so repeated
        // login broadcasts never stack a second one. It also switches package events to the
        // post-login processor and replays the last start intent into the new level. That intent
        // is null if onStartCommand has not run yet or the system restarted the service. Returns
        // true only when the level was added.
        public boolean setPostLoginLoadingLevel() {
            if (loadingLevelList.size() == 1) {
                if (postLoginLoadingLevel != null) {
                    loadingLevelList.add(postLoginLoadingLevel);
                    packageProcessor = POST_LOGIN_PACKAGE_PROCESSOR;
                    postLoginLoadingLevel.onStartCommand(startIntent);
                    return true;
                } else {
                    FDL.e(LOG_TAG, "Exception", new Exception());
                }
            }
            return false;
        }
    };

    final BroadcastReceiver adIdBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            StringBuilder builder = new StringBuilder();

            String uaid = intent.getStringExtra(meterSdkWrapperIntents.AUTHORITY_UAID);
            String srcPackage = intent.getStringExtra(meterSdkWrapperIntents.AUTHORITY_SRC_PACKAGE);
            String hashedKey = intent.getStringExtra(meterSdkWrapperIntents.AUTHORITY_HASHED_KEY);

            AuthorityUtil authorityUtil = AuthorityUtil.getInstance();
            // Only intents whose UAID, source package and hash pass the authority check are
            // recorded; anything else is ignored without logging.
            if (authorityUtil.isValidIntent(uaid, srcPackage, hashedKey)) {
                builder.append(AUTHORITY_UAID).append(uaid).append(CommonSeps.getInstance().COMMA_SEP + " ");
                builder.append(AUTHORITY_SRC_PACKAGE).append(srcPackage).append(CommonSeps.getInstance().COMMA_SEP + " ");
                builder.append(AUTHORITY_HASHED_KEY).append(hashedKey);
                FDL.d(LOG_TAG, builder.toString());

                String rawUaidUrl = String.format(UAID_URL, uaid);
                TypedUrl uaidUrl = new TypedUrl();
                uaidUrl.type = "other";
                uaidUrl.uri = TypedUrl.truncateUrl(rawUaidUrl, true);
                uaidUrl.contentType = "text/html";

                long currentTimeMs = System.currentTimeMillis();
                EventBrowser browser = new EventBrowser(100, currentTimeMs);

                String newPackageName = "package_name";
                // The builder is cleared and reused, so this log shows only the literal text, not
                // the package name.
                builder.delete(0, builder.length());
                FDL.d(LOG_TAG, builder.append(newPackageName).toString());

                browser.srcName = srcPackage;
                browser.pkgName = getPackageName();
                browser.requestedUrl = uaidUrl;
                browser.toDB(LOG_TAG, context);
            }
        }
    };

    @Override
    public void onCreate() {
        try {
            super.onCreate();

            FDL.d(LOG_TAG, "onCreate");

            crashlyticsUtil.onCreate(this);

            loadingLevelList.clear();
            // The list is rebuilt here with the pre-login level at index 0 before any receiver can
            // deliver a loading-level action.
            LoadingLevel preLoginLoadingLevel = new PreLoginLoadingLevel(this, meterSdkWrapper);
            postLoginLoadingLevel = new PostLoginLoadingLevel(this, meterSdkWrapper);
            postEulaLoadingLevel = new PostEulaLoadingLevel(this, meterSdkWrapper);
            loadingLevelList.add(preLoginLoadingLevel);
            preLoginLoadingLevel.onCreate();

            // Register Package Broadcast receiver
            IntentFilter theFilter = new IntentFilter();
            theFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            theFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            theFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            theFilter.addAction(Intent.ACTION_PACKAGE_INSTALL);
            // Package broadcasts carry a "package:" data URI, so without this scheme the filter
            // would match none of them.
            theFilter.addDataScheme(PACKAGE);
            ContextCompat.registerReceiver(this, packageBroadcastReceiver, theFilter, ContextCompat.RECEIVER_EXPORTED);
            // Each flag is set only after its registration succeeds. If onCreate throws partway,
            // onDestroy skips unregistering receivers that were never registered.
            packageBroadcastReceiverRegistered = true;

            // Register restore notification broadcast receiver to promote service to foreground
            IntentFilter theFilter2 = new IntentFilter();
            theFilter2.addAction(RESTORE_PERSISTENT_NOTIFICATION);
            ContextCompat.registerReceiver(this, notificationBroadcastReceiver, theFilter2, ContextCompat.RECEIVER_EXPORTED);
            notificationBroadcastReceiverRegistered = true;

            // Register the Loading Level broadcast receiver
            IntentFilter loadingLevelFilter = new IntentFilter();
            loadingLevelFilter.addAction(meterSdkWrapperIntents.PRE_LOGIN_LOADING_LEVEL);
            loadingLevelFilter.addAction(meterSdkWrapperIntents.POST_LOGIN_LOADING_LEVEL);
            loadingLevelFilter.addAction(meterSdkWrapperIntents.POST_EULA_LOADING_LEVEL);
            loadingLevelFilter.addAction(meterSdkWrapperIntents.PRE_LOGIN_LOADING_LEVEL_INITIALIZED);
            // This receiver is not exported, so loading-level transitions come only from this app.
            // The package, notification and UAID receivers are exported.
            ContextCompat.registerReceiver(this, loadingLevelBroadcastReceiver, loadingLevelFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            loadingLevelBroadcastReceiverRegistered = true;

            // Request Heartbeat
            PeriodicHeartBeatReceiver.setNextHeartbeatAlarm(this);

            // Ask the app's own receiver to check permissions
            Intent permissionAction = new Intent("com.torvetia.PERMISSION_CHECK_ACTION").setPackage(getPackageName());
            sendBroadcast(permissionAction);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(meterSdkWrapperIntents.AUTHORITY_UAID_GENERATED);
            ContextCompat.registerReceiver(this, this.adIdBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);
            adIdBroadcastReceiverRegistered = true;

        } catch (Exception e) {
            crashlyticsUtil.e(LOG_TAG, "Exception", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        complianceAPIService.postCompliance(this, Arrays.asList(new ParamItem("fgServiceRunning", "TRUE")), false);
        FDL.d(LOG_TAG, "onStartCommand: ");

        // iTAM is checked before companion mode. In either mode the service stays in the
        // background, but the loading levels still receive the command.
        if (itamMode()) {
            FDL.d(LOG_TAG, ITAM_DENMARK_DOES_NOT_USE_FOREGROUND_SERVICE);
        } else if (companionMode()) {
            FDL.d(LOG_TAG, COMPANION_APP_DOES_NOT_USE_FOREGROUND_SERVICE);
        } else {
            promoteServiceToForeground();
        }

        // The intent is kept so a post-login level added later can be started with the same
        // command.
        startIntent = intent;

        // Pass the command to the first loading level
        LoadingLevel loadingLevel = loadingLevelList.get(0);
        loadingLevel.onStartCommand(intent);
        // Sticky restart means the system may call onStartCommand again with a null intent, and
        // that null is passed on to the levels.
        return START_STICKY;
    }

    public void promoteServiceToForeground() {
        FDL.d(LOG_TAG, "promoteServiceToForeground");

        Notificator notificator = Notificator.getInstance(getApplicationContext());
        MeterUIInteractions.Status meterStatus = meterSdkWrapper.getStatus(LOG_TAG);
        Notification persistentNotification = notificator.getPersistentNotification(meterStatus);

        try {
            // The same notification id is used on every call, so promoting again updates the one
            // persistent notification instead of adding another.
            startForeground(200500, persistentNotification);
            complianceAPIService.postCompliance(this, Arrays.asList(new ParamItem("fgServiceRunning", "TRUE")), false);

        } catch (Exception e) {
            complianceAPIService.postCompliance(this, Arrays.asList(new ParamItem("fgServiceRunning", "FALSE", e.toString())), false);
        }
    }

    @Override
    public void onDestroy() {

        try {
            int i;

            FDL.d(LOG_TAG, "onDestroy");

            complianceAPIService.postCompliance(this, Arrays.asList(new ParamItem("fgServiceRunning", "FALSE")), false);

            initialized = false;

            // unregisterReceiver throws for a receiver that is not registered, so each one is
            // released only if its flag is set.
            if (packageBroadcastReceiverRegistered) {
                unregisterReceiver(packageBroadcastReceiver);
                packageBroadcastReceiverRegistered = false;
            }

            if (notificationBroadcastReceiverRegistered) {
                unregisterReceiver(notificationBroadcastReceiver);
                notificationBroadcastReceiverRegistered = false;
            }

            if (loadingLevelBroadcastReceiverRegistered) {
                unregisterReceiver(loadingLevelBroadcastReceiver);
                loadingLevelBroadcastReceiverRegistered = false;
            }

            if (adIdBroadcastReceiverRegistered) {
                unregisterReceiver(adIdBroadcastReceiver);
                adIdBroadcastReceiverRegistered = false;
            }

            int loadingLevelCount = loadingLevelList.size();

            // Levels are destroyed in list order, pre-login first. The size is read once, before
            // the loop.
            for (i = 0; i < loadingLevelCount; i++) {
                LoadingLevel loadingLevel = loadingLevelList.get(i);
                loadingLevel.onDestroy();
            }

            stopForeground(true);
            super.onDestroy();

        } catch (Exception e) {
            crashlyticsUtil.e(LOG_TAG, "Exception", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The returned binder has no interface, so clients that bind get nothing to call through
        // it.
        return new Binder();
    }

    private boolean companionMode() {
        return params.getBoolPref(getApplicationContext(), "companion_mode", false);
    }

    private boolean itamMode() {
        final String countryCode = params.getStringPref(getApplicationContext(), "x-odm-country-code", null);
        LoginHelperFactory loginHelperFactory = LoginHelperFactory.getInstance();
        boolean oktaLoginHelper = loginHelperFactory.getLoginHelper() == loginHelperFactory.OKTA_TOKEN_LOGIN_HELPER;
        FDL.d(LOG_TAG, ITAM_MODE + countryCode + OKTA_STR + oktaLoginHelper);
        // An Okta token login alone makes this iTAM mode. Otherwise a non-empty country code must
        // be one that localeUtils treats as iTAM. A missing or empty code yields false.
        return oktaLoginHelper || (!TextUtils.isEmpty(countryCode) && localeUtils.isITAM(countryCode));
    }
}
