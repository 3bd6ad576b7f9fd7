/*
 * Acts as the launch screen. On create it can end the process when a clone is detected on
 * releasable builds, logs an analytics event for notification taps, listens for upgrade-state
 * broadcasts and starts the foreground meter service if it is not running. Each resume either
 * shows the stored upgrade text while an upgrade is in progress, or asks the upgrade utility to
 * run one and routes on at once when it declines. Upgrade progress arrives as messages on a
 * handler that retries recoverable failures with growing delays, then routes through launch on
 * success or on final failure. launch chooses the sign-in, EULA or main screen from panelist
 * validation, meter-reset state and EULA preferences.
 */
package com.torvetia.odm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.torvetia.meter.LoginHelperFactory;
import com.torvetia.meter.MeterAppMessageType;
import com.torvetia.meter.MeterSdkWrapperConstants;
import com.torvetia.meter.MeterSdkWrapperIntents;
import com.torvetia.meter.eula.EulaUtil;
import com.torvetia.meter.tdcp.UpgradeResponses;
import com.torvetia.meter.utilities.MeterStateUtil;
import com.torvetia.meter.utilities.MeterVersionUtil;
import com.torvetia.meter.utilities.PLVUtil;
import com.torvetia.odm.metersdkapplication.LandingActivity;
import com.torvetia.odm.metersdkapplication.MainForegroundService;
import com.torvetia.odm.metersdkapplication.MeterSdkActivityReceiver;
import com.torvetia.odm.metersdkapplication.NielsenMobileMeterActivity;
import com.torvetia.odm.metersdkapplication.PostLoginHelperFactory;
import com.torvetia.odm.metersdkapplication.SignInActivity;
import com.torvetia.odm.metersdkapplication.app.NielsenMobileApp;
import com.torvetia.odm.utilities.AppActivityUtil;
import com.torvetia.odm.utilities.BuildUtil;
import com.torvetia.odm.utilities.CloneDetectionUtil;
import com.torvetia.odm.utilities.EnrollmentUtil;
import com.torvetia.odm.utilities.MeterSdkWrapperStrings;
import com.torvetia.odm.utilities.UninstallUtil;
import com.torvetia.odm.utilities.UpgradeUtil;

import java.util.Objects;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.meters.DeviceInfoMeter;
import nielsen.metersdk.models.DeviceInfo;
import nielsen.metersdk.networkops.retrofit.RetroFitServices;
import nielsen.metersdk.utilities.AndroidConstants;
import nielsen.metersdk.utilities.CrashlyticsUtil;
import nielsen.metersdk.utilities.MeterSdkParams;

public class NielsenMobileMeter extends Activity {

    private final String LOG_TAG = "NMS:NielsenMobileMeter";

    private final CrashlyticsUtil   crashlyticsUtil  = CrashlyticsUtil.getInstance();
    private final AndroidConstants  androidConstants = AndroidConstants.getInstance();

    private final MeterSdkWrapperConstants meterSdkWrapperConstants = MeterSdkWrapperConstants.getInstance();
    private final MeterSdkWrapperIntents   meterSdkWrapperIntents   = MeterSdkWrapperIntents.getInstance();

    private final EnrollmentUtil enrollmentUtil = EnrollmentUtil.getInstance();

    /**
     * Request code checked in onActivityResult; a cancelled result for it closes this screen.
     */
    public static final int TURN_PERMISSIONS_ON_ACTIVITY_CODE = 3;
    public static final int POST_NOTIFICATION_REQUEST_CODE = 4;

    /**
     * The receiver and its filter are registered in onResume and unregistered in onPause, so each
     * resume needs a matching pause; unregistering a receiver that is not registered makes the
     * platform throw.
     */
    private final MeterSdkActivityReceiver  meterSdkActivityReceiver = new MeterSdkActivityReceiver(this, LOG_TAG);
    private final IntentFilter              intentFilter = meterSdkActivityReceiver.getIntentFilter();

    private final UpgradeUtil       upgradeUtil = UpgradeUtil.getInstance();
    private final UpgradeResponses  upgResponses = UpgradeResponses.getInstance();

    private final MeterSdkWrapperStrings meterSdkWrapperStrings = MeterSdkWrapperStrings.getInstance();

    private final MeterSdkParams	meterSdkParams   = MeterSdkParams.getInstance();

    private final MeterVersionUtil  meterVersionUtil = MeterVersionUtil.getInstance();

    private final EulaUtil          eulaUtil = EulaUtil.getInstance();

    private final PLVUtil           plvUtil = PLVUtil.getInstance();

    private final CloneDetectionUtil cloneDetectionUtil = CloneDetectionUtil.getInstance();
    private final BuildUtil buildUtil = BuildUtil.getInstance();

    /**
     * Text that the upgrade label shows when it is made visible. onCreate sets it to the
     * upgrading_config string, and each state passed through setUpgradeState replaces it.
     */
    private String currentUpgradeMessageIfVisible;

    private final RetroFitServices retroFitServices = new RetroFitServices();

    /**
     * Delay in milliseconds (10 seconds) before a retry after a -705 failure; unlike other retries
     * it does not grow with the retry count.
     */
    private final long		NO_NETWORK_RETRY_INTERVAL = 10000L;

    private final String	UPGRADE_FAILED = "Upgrade failed, response_code: ";
    private final String	UPGRADE_FAILED_REASON = ", reason: ";
    private final String	UPGRADE_SUCCESS = "Upgrade successful ! - Upgrade Retry History:";
    private final String	UPGRADE_FAILED_RETRY = "Retrying upgrade... Retry count: ";
    private final String	UPGRADE_FAILED_RETRY_LIMIT = "Upgrade retry limit exceeded! Upgrade failed. - Upgrade Retry History:";
    private final String	UPGRADE_FAILED_UNRECOVERABLE_ERROR = "Upgrade failed due to unrecoverable error! - Upgrade Retry History:";
    private final String	DO_NOT_START_SERVICE_ON_UPGRADE = "startServiceIfPossible - do not start service while upgrading";

    private final String	SHOW_UPGRADE_MESSAGE = "showUpgradeMessage - show: ";
    private final String	SET_UPGRADE_STATE = "setUpgradeState: ";
    private final String	LAUNCH_SIGN_IN_DEFAULT = "launchSignInActivity - using default activity class";
    private final String	USER_CLICKED_NOTIFICATION = "UserClickedNotification";

    /**
     * Constant true, so every block it guards in the handler runs: failure reasons are collected,
     * and the stored retry count is incremented and saved.
     */
    private final boolean DEBUG_UPGRADE = true;

    /**
     * checkMessageLength cuts notification text to at most this many characters before it goes
     * into the analytics event.
     */
    private final int MAX_LENGTH_FIREBASE_MESSAGE = 99;

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The uninstall helper sees each new intent before it becomes the activity's current
        // intent.
        UninstallUtil.getInstance().onNewIntent(this, intent);

        FDL.d(LOG_TAG, "onNewIntent(): intent =" + intent);

        // Replaces the stored intent so later getIntent calls in the launch methods read this
        // intent's data URI and target_screen extra, not the intent that first created the
        // activity.
        setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FDL.d(LOG_TAG, "onCreate");
        crashlyticsUtil.onCreate(this);
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // On releasable builds a detected clone ends the task and the whole process, so nothing
        // below runs.
        if(buildUtil.isReleasableBuild() && cloneDetectionUtil.detectClone(this)) {
            finishAndRemoveTask();
            System.exit(0);
        }

        currentUpgradeMessageIfVisible = eulaUtil.getString(this, R.string.upgrading_config);

        // Fetched on every create, but only used for the notification-tap event below.
        DeviceInfo deviceInfo = DeviceInfoMeter.getInstance().retrieveDeviceInfo(this, "com.torvetia.companionapp", true);

        // A launch with from_notification set to true logs a UserClickedNotification event. If
        // notification_body is missing, requireNonNull throws here and onCreate stops before the
        // receiver is registered.
        if (getIntent().getBooleanExtra("from_notification", false)) {
            Bundle params = new Bundle();

            params.putString("PanelistID", deviceInfo.getPanelistId());
            params.putString("MobileId", deviceInfo.getMobileId());
            params.putString("HardwareID", deviceInfo.getHardwareId());
            params.putString("TimeStamp", FDL.getTimestamp());
            params.putString("Message", checkMessageLength(Objects.requireNonNull(getIntent().getStringExtra("notification_body"))));

            mFirebaseAnalytics.logEvent(USER_CLICKED_NOTIFICATION, params);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.torvetia.intent.ACTION_UPDATE_UPGRADE_STATE");

        // Registered as exported so the upgrade-state broadcast can come from another process.
        // This receiver stays registered until onDestroy.
        ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);

        // Runs whatever the upgrade state is; the upgrade handler also calls this after a success
        // and after failures.
        startServiceIfPossible();
    }

    /**
     * Returns the message unchanged when it has 99 characters or fewer; a 150-character body
     * becomes its first 99 characters. The caller must pass a non-null string.
     */
    private String checkMessageLength(String message) {
        if (message.length() > MAX_LENGTH_FIREBASE_MESSAGE) {
            return message.substring(0, MAX_LENGTH_FIREBASE_MESSAGE);
        } else {
            return message;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        FDL.d(LOG_TAG, "onResume");

        // On every resume, resets to false a boolean preference whose key is the
        // notification-listener settings action string.
        meterSdkParams.putBoolPref(this,
                android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                false
        );

        ContextCompat.registerReceiver(this, meterSdkActivityReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);

        // While an upgrade is already running, only the label is shown and routing waits for the
        // handler. Otherwise handleUpgrade receives mUpgradeHandler, and a false result means the
        // next screen is chosen right away.
        if (upgradeUtil.isUpgrading()) {
            showUpgradeMessage(true);
        } else {
            showUpgradeMessage(false);

            if (!upgradeUtil.handleUpgrade(this, mUpgradeHandler)) {
                launch();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        FDL.d(LOG_TAG, "onPause");

        unregisterReceiver(meterSdkActivityReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The app instance may be null, so it is checked before notifying; onDestroy sends the
        // same notification.
        NielsenMobileApp nielsenMobileApp = NielsenMobileApp.getInstance();
        if (nielsenMobileApp != null) {
            nielsenMobileApp.notifyBackground(this);
        }

        FDL.d(LOG_TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        FDL.d(LOG_TAG, "onDestroy");

        // Pairs with the registration in onCreate, so the upgrade-state receiver stays active for
        // the whole lifetime of the activity.
        unregisterReceiver(broadcastReceiver);

        NielsenMobileApp nielsenMobileApp = NielsenMobileApp.getInstance();
        if (nielsenMobileApp != null) {
            nielsenMobileApp.notifyBackground(this);
        }

        // clear the signing-in flag
        meterSdkParams.putBoolPref(this, "SigningIn", false);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only the permissions-settings request is handled; if the user leaves with
        // RESULT_CANCELED, this screen finishes.
        if (requestCode == TURN_PERMISSIONS_ON_ACTIVITY_CODE) {
            FDL.d(LOG_TAG, "onActivityResult(): App permissions setting closed, result=" + resultCode);

            if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
    }

    /**
     * Hides the upgrade label, then starts at most one next screen. A panelist who validates goes
     * to sign-in. Otherwise a reset meter follows the reset_view_result preference, where login
     * means sign-in, main means the EULA route, and any other value starts nothing. Otherwise the
     * EULA route runs: skip-EULA goes to sign-in, an accepted EULA goes to the main screen, and
     * anything else goes to the EULA screen.
     */
    private void launch() {
        showUpgradeMessage(false);

        // Enrollment handling runs before routing on every call, including calls from the upgrade
        // handler.
        enrollmentUtil.handleIntent(this);

        if (plvUtil.validatePanelist(this, LOG_TAG)) {
            launchSignInActivity();
        } else if (MeterStateUtil.getInstance().meterWasReset(this)) {
            FDL.d(LOG_TAG, "meter_was_reset");
            String reset_result = meterSdkParams.getStringPref(this, "reset_view_result", "login");
            // Requested on every reset path; its result is not used by the routing below.
            retroFitServices.getCountryISO(getBaseContext(), "get_country_ISO");
            FDL.d(LOG_TAG, "reset_view_result" + reset_result);
            // compareTo equal to zero is an exact, case-sensitive match, so a stored value of
            // Login matches neither branch.
            if (reset_result.compareTo("login") == 0){
                launchSignInActivity();
            } else if (reset_result.compareTo("main") == 0) {

                if (!PostLoginHelperFactory.getInstance().getInstance(getApplicationContext()).isSkipEula()) {
                    if (eulaUtil.isEulaAccepted(getApplicationContext())) {
                        launchMainActivity();
                    }
                    else {
                        launchEulaActivity();
                    }
                }
                else {
                    launchSignInActivity();
                }

            }
        } else {
            if (!PostLoginHelperFactory.getInstance().getInstance(getApplicationContext()).isSkipEula()) {
                if (eulaUtil.isEulaAccepted(getApplicationContext())) {
                    launchMainActivity();
                }
                else {
                    launchEulaActivity();
                }
            } else {
                launchSignInActivity();
            }
        }
    }

    private void launchSignInActivity() {
        Class<?> clazz = null;

        // Uses the sign-in class from the login helper factory when its classes field is set, and
        // falls back to SignInActivity otherwise.
        if (LoginHelperFactory.getInstance().classes != null) {
            clazz = LoginHelperFactory.getInstance().getLoginHelper().getSignInActivityClass();
        } else {
            FDL.d(LOG_TAG, LAUNCH_SIGN_IN_DEFAULT);
            clazz = SignInActivity.class;
        }

        Intent intent = new Intent(this, clazz);
        // NEW_TASK combined with CLEAR_TASK clears the current task before the start, so this
        // splash screen is not left on the back stack. The incoming data URI is passed on.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (getIntent() != null) {
            intent.setData(getIntent().getData());
        }
        startActivity(intent);
    }

    private void launchLandingInActivity() {
        Intent intent = new Intent(this, LandingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (getIntent() != null) {
            intent.setData(getIntent().getData());
        }
        startActivity(intent);
    }

    /**
     * Finishes first, then hands the current intent's data URI to the shared EULA launcher; the
     * URI is null when there is no intent.
     */
    private void launchEulaActivity() {
        finish();
        Uri uri = getIntent() == null ? null : getIntent().getData();
        AppActivityUtil.getInstance().launchEula(this, uri, LOG_TAG);
    }

    private void launchMainActivity() {
        Intent intent = new Intent(this, NielsenMobileMeterActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Copies target_screen only when the current intent carries it; otherwise the main
        // activity gets no such extra.
        String screen = getIntent().getStringExtra("target_screen");
        if (screen != null) {
            intent.putExtra("target_screen", screen);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Receives upgrade-state broadcasts and treats the int extra named state as a string resource
     * ID for the label. Any exception, such as an intent with no extras, is logged to Crashlytics
     * instead of propagating.
     */
    final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                FDL.d(LOG_TAG, "onReceive - intent: " + intent);
                if (intent != null) {
                    String action = intent.getAction();
                    FDL.d(LOG_TAG, "onReceive - action: " + action);
                    if (action == "com.torvetia.intent.ACTION_UPDATE_UPGRADE_STATE") {
                        int responseCode = intent.getExtras().getInt("state");
                        FDL.d(LOG_TAG, "onReceive - intent: " + responseCode);
                        setUpgradeState(responseCode);
                    }
                }
            } catch (Exception e) {
                crashlyticsUtil.e(LOG_TAG, "Exception", e);
            }
        }
    };

    /**
     * Shows the last stored state text or clears the label. It needs the upgrade_message view from
     * the splash layout, which onCreate sets before any call.
     */
    private void showUpgradeMessage(final boolean show) {
        FDL.d(LOG_TAG, SHOW_UPGRADE_MESSAGE + show);

        TextView upgradeMessageTextView = (TextView) findViewById(R.id.upgrade_message);

        if (show) {
            upgradeMessageTextView.setText(currentUpgradeMessageIfVisible);
        } else {
            upgradeMessageTextView.setText("");
        }
    }

    /**
     * Clears panelist ID and EULA data and resets retry_count to 0 before launch, so routing sees
     * the cleared data and a later upgrade counts from zero. The toast is posted to the UI thread.
     */
    private void failUpgrade(final boolean showToast) {
        upgradeUtil.clearPanelistIdAndEulaData(NielsenMobileMeter.this);

        meterSdkParams.putIntPref(NielsenMobileMeter.this, "retry_count", 0,
                Integer.MIN_VALUE, Integer.MAX_VALUE);

        if (showToast) {
            runOnUiThread(toastForUpgradeFailure);
        }

        launch();
    }

    /**
     * resourceId must be a string resource. The text is shown now and also stored, so a later
     * showUpgradeMessage(true) shows it again.
     */
    private void setUpgradeState(final int resourceId) {
        TextView upgradeMessageTextView = (TextView) findViewById(R.id.upgrade_message);
        String upgradeString = eulaUtil.getString(NielsenMobileMeter.this, resourceId);

        FDL.d(LOG_TAG, SET_UPGRADE_STATE + upgradeString);

        currentUpgradeMessageIfVisible = upgradeString;
        upgradeMessageTextView.setText(upgradeString);
    }

    /**
     * Starts MainForegroundService only when no service with that class name is running, so the
     * calls from onCreate and from the handler do not start it twice. Failures are logged, not
     * thrown.
     */
    private void startServiceIfPossible() {

        try {
            if (MeterSdk.isServiceRunning(this, "com.torvetia.odm.metersdkapplication.MainForegroundService") == false) {
                FDL.d(LOG_TAG, "startService - name: " + "com.torvetia.odm.metersdkapplication.MainForegroundService");
                AndroidConstants.getInstance().startService(this, new Intent(this, MainForegroundService.class));
            }
        } catch (Exception e) {
            crashlyticsUtil.e(LOG_TAG, "Exception", e);
        }
    }

    /**
     * Handler tied to the looper of the thread that builds the activity; it drives the upgrade
     * flow. UPGRADE_RETRY asks the upgrade utility to retry with this handler, UPGRADE_SUCCESS
     * finishes and routes on, and UPGRADE_FAILED chooses between a scheduled retry and failing. An
     * exception in any branch is logged.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mUpgradeHandler = new Handler() {

        // Collects failure reasons separated by commas across retries. It is logged on success, at
        // the retry limit and on unrecoverable errors, and emptied on -705 and on both failing
        // paths.
        private final StringBuilder stringBuilder = new StringBuilder();

        @Override
        public void handleMessage(Message msg) {
            try {
                MeterAppMessageType type = MeterAppMessageType.convert(msg.what);
                FDL.d(LOG_TAG, "handleMessage: " + type);
                switch (type) {
                    case UPGRADE_RETRY:
                        upgradeUtil.handleRetry(NielsenMobileMeter.this, this);
                        break;
                    case UPGRADE_SUCCESS:
                        FDL.d(LOG_TAG, UPGRADE_SUCCESS + stringBuilder.toString());

                        // Marks the upgrade done and records the new version; the service is
                        // started before launch routes onward.
                        upgradeUtil.done(NielsenMobileMeter.this);

                        meterVersionUtil.saveNewVersion(NielsenMobileMeter.this, "com.torvetia.companionapp");

                        runOnUiThread(toastForUpgradeSuccess);

                        startServiceIfPossible();

                        launch();
                        break;
                    case UPGRADE_FAILED: {
                        // arg1 holds the response code and obj the reason string.
                        int responseCode = msg.arg1;
                        String reason = (String) msg.obj;
                        if (DEBUG_UPGRADE) {
                            FDL.d(LOG_TAG, UPGRADE_FAILED + responseCode + UPGRADE_FAILED_REASON + reason);
                            stringBuilder.append(reason).append(",");
                        }
                        // -705, 417, 500 and 502 to 504 are retried; any other code ends the
                        // upgrade at once.
                        switch (responseCode) {
                            // recoverable failures are retried
                            case -705:
                            case 417:
                            case 500:
                            case 502:
                            case 503:
                            case 504:
                                // Stored count plus one for this failure; with nothing stored, the
                                // first failure gives 1.
                                int retryCount = meterSdkParams.getIntPref(NielsenMobileMeter.this, "retry_count", 0);
                                if (DEBUG_UPGRADE) {
                                    retryCount++;
                                }
                                // -705 does not count toward the limit: the collected reasons and
                                // retry_count are reset to 0, and a retry is posted after 10
                                // seconds. The return skips startServiceIfPossible below.
                                if (responseCode == -705) {
                                    if (DEBUG_UPGRADE) {
                                        stringBuilder.delete(0, stringBuilder.length());
                                        meterSdkParams.putIntPref(NielsenMobileMeter.this, "retry_count", 0,
                                                Integer.MIN_VALUE, Integer.MAX_VALUE);
                                    }

                                    setUpgradeState(R.string.no_data_connection);

                                    Message message = Message.obtain(this, MeterAppMessageType.UPGRADE_RETRY.getValue());

                                    sendMessageDelayed(message, NO_NETWORK_RETRY_INTERVAL);

                                    return;
                                } else {
                                    if (DEBUG_UPGRADE) {
                                        meterSdkParams.putIntPref(NielsenMobileMeter.this, "retry_count", retryCount,
                                                Integer.MIN_VALUE, Integer.MAX_VALUE);
                                    }

                                    setUpgradeState(R.string.upgrade_no_connection);

                                    // The default limit of 12 allows a retry while the new count
                                    // is at most 12; a 13th failure in a row fails the upgrade.
                                    // The delay grows linearly: with the default 60000 ms
                                    // interval, count 1 waits 120000 ms and count 12 waits 780000
                                    // ms.
                                    if (retryCount <= meterSdkParams.getIntPref(NielsenMobileMeter.this,
                                            "upgrade_retry_max", 12)) {

                                        Message message = Message.obtain(this, MeterAppMessageType.UPGRADE_RETRY.getValue());


                                        long interval = meterSdkParams.getLongPref(NielsenMobileMeter.this, "upgrade_retry_interval", 60000L);
                                        long delay = (retryCount + 1) * interval;

                                        sendMessageDelayed(message, delay);

                                        FDL.d(LOG_TAG, UPGRADE_FAILED_RETRY + retryCount);
                                    } else {
                                        FDL.d(LOG_TAG, UPGRADE_FAILED_RETRY_LIMIT + stringBuilder.toString());

                                        failUpgrade(true);

                                        if (DEBUG_UPGRADE) {
                                            stringBuilder.delete(0, stringBuilder.length());
                                        }
                                    }
                                    // Leaves the inner switch, so startServiceIfPossible still
                                    // runs after a scheduled retry or after the limit is reached.
                                    break;
                                }
                            default:
                                // Unlisted codes get no retry: the collected reasons are logged,
                                // the upgrade is failed, and the builder is emptied.
                                FDL.d(LOG_TAG, UPGRADE_FAILED_UNRECOVERABLE_ERROR + stringBuilder.toString());

                                boolean showToast = true;

                                // no failure toast for these codes
                                switch (responseCode) {
                                    case -905:
                                    case -906:
                                        showToast = false;
                                        break;
                                }

                                failUpgrade(showToast);

                                if (DEBUG_UPGRADE) {
                                    stringBuilder.delete(0, stringBuilder.length());
                                }
                                break;
                        }
                        // Runs after every UPGRADE_FAILED outcome except -705, which returns
                        // earlier.
                        startServiceIfPossible();
                        break;
                    }
                }
            } catch (Exception e) {
                crashlyticsUtil.e(LOG_TAG, "Exception", e);
            }
        }
    };

    /**
     * Posted with runOnUiThread after UPGRADE_SUCCESS. It shows the upgrade_success string as a
     * short toast and logs any exception.
     */
    private final Runnable toastForUpgradeSuccess = new Runnable() {
        @Override
        public void run() {
            try {
                String upgradeString = eulaUtil.getString(NielsenMobileMeter.this, R.string.upgrade_success);

                Toast.makeText(NielsenMobileMeter.this, upgradeString, Toast.LENGTH_SHORT).show();

            } catch (Exception e) {
                crashlyticsUtil.e(LOG_TAG, "Exception", e);
            }
        }
    };

    /**
     * Posted only when failUpgrade receives showToast true. Exceptions are caught and logged, so a
     * failed toast never reaches the caller.
     */
    private final Runnable toastForUpgradeFailure = new Runnable() {
        @Override
        public void run() {
            try {
                String upgradeString = eulaUtil.getString(NielsenMobileMeter.this, R.string.upgrade_fail);

                Toast.makeText(NielsenMobileMeter.this, upgradeString, Toast.LENGTH_SHORT).show();

            } catch (Exception e) {
                crashlyticsUtil.e(LOG_TAG, "Exception", e);
            }
        }
    };
}
