/*
 * Receives the app's custom broadcast actions and turns each one into a UI step on the owning
 * Activity: showing or dismissing dialogs, opening the sign-in, feedback or help screens,
 * quitting, or asking for location, Bluetooth, notification and battery-optimization exemptions.
 * The constructor fills an IntentFilter with every handled action, and getIntentFilter hands it
 * out for registering this receiver. onReceive picks a branch by matching the action string, then
 * posts the optional Runnable to the Activity's UI thread. The only state kept between broadcasts
 * is the open progress dialog. The location branch works out a mode number that
 * requestLocationPermission uses to pick which permissions to ask for.
 */
package com.torvetia.odm.metersdkapplication;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torvetia.meter.MeterEventMessageType;
import com.torvetia.meter.MeterSdkState;
import com.torvetia.meter.MeterSdkWrapperIntents;
import com.torvetia.meter.eula.EulaUtil;
import com.torvetia.odm.R;
import com.torvetia.odm.utilities.AppActivityUtil;
import com.torvetia.odm.utilities.DialogUtil;

import java.util.Locale;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.db.DbAdapter;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.meters.DeviceInfoMeter;
import nielsen.metersdk.utilities.AndroidConstants;
import nielsen.metersdk.utilities.CommonSeps;
import nielsen.metersdk.utilities.MeterSdkConstants;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.Utility;

import org.json.JSONArray;

/*** This class reacts to all MeterSdk Util Intent e.g. show dialog, quit, show feebackwebview etc. */
public class MeterSdkActivityReceiver extends BroadcastReceiver {

    private final CommonSeps commonSeps = CommonSeps.getInstance();
    private final DialogUtil dialogUtil = DialogUtil.getInstance();
    private final AppActivityUtil appActivityUtil = AppActivityUtil.getInstance();
    private final MeterSdkNames names = MeterSdkNames.getInstance();
    private final MeterSdkWrapperIntents meterSdkWrapperIntents = MeterSdkWrapperIntents.getInstance();
    private final MeterSdkConstants meterSdkConstants = MeterSdkConstants.getInstance();
    private final AndroidConstants androidConstants = AndroidConstants.getInstance();
    /**
     * Preference store read and written below: the SigningIn flag, the meter state, the
     * locationPermissionAsked flag and the battery-optimization onboarding flag.
     */
    private final MeterSdkParams params = MeterSdkParams.getInstance();

    private final String NO_SUCH_ACTION = "No such Action";
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Request codes are passed to requestPermissions or startActivityForResult, so the Activity's
     * result callbacks can match on the public ones.
     */
    public static final int REQUEST_LOCATION_PERMISSION = 2;
    public static final int REQUEST_BG_LOCATION_PERMISSION = 3;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 4;
    public static final int REQUEST_CODE_IGNORE_BATTERY_OPTIMIZATION = 5;

    /**
     * Progress dialog shown during sign-in; kept so a later broadcast can dismiss it or replace it
     * with a new one.
     */
    private Dialog dialog;

    private final Activity activity;
    private final Runnable runnable;

    private final String CURRENT_LOCALE = "Locales current : ";
    private final String INIT_ =  " onCreate: ";
    private final String NOT_SENDING_FDL_UNTIL_AFTER_LOGIN = "sendFDL - not sending FDL since Eula is not accepted";
    /**
     * Log tag made of the caller's prefix plus the class name, so log lines from different owners
     * can be told apart.
     */
    private final String TAG;

    private final IntentFilter intentFilter = new IntentFilter();

    /**
     * Instantiates a new MeterSdkActivityReceiver
     *
     * @param activity the Activity that instantiate this MeterSdkActivityReceiver
     * @param runnable the runnable to execute at the end of onReceive
     * @param m_sMeterGuid the prefix of the log tag
     */
    public MeterSdkActivityReceiver(final Activity activity, final Runnable runnable, String m_sMeterGuid) {
        // TAG is final and set first so that the log call right after it and every later log call
        // use it.
        TAG = m_sMeterGuid+ ":MeterSdkActivityReceiver";
        FDL.d(TAG, TAG);
        this.activity = activity;
        this.runnable = runnable;

        // Each action added here must also have a matching branch in onReceive; an action that is
        // added but has no branch only triggers the runnable.
        intentFilter.addAction("com.torvetia.intent.DISPLAY_RETRY_DIALOG_FROM_DOWNLOAD_FAILURE");
        intentFilter.addAction("com.torvetia.intent.DISPLAY_RETRY_DIALOG");
        intentFilter.addAction("com.torvetia.intent.DISPLAY_PROGRESS_DIALOG");
        intentFilter.addAction("com.torvetia.intent.DISMISS_PROGRESS_DIALOG");
        intentFilter.addAction("com.torvetia.intent.DISPLAY_ERROR_DIALOG");
        intentFilter.addAction("com.torvetia.intent.DISPLAY_ALERT_DIALOG");
        intentFilter.addAction("com.torvetia.intent.DISPLAY_MULTI_DIALOG");
        intentFilter.addAction("com.torvetia.intent.DISPLAY_MULTI_DEV_OK_DIALOG");
        intentFilter.addAction("com.torvetia.intent.DISPLAY_PRIVACY_DIALOG");
        intentFilter.addAction("com.torvetia.intent.HIDE_KEYBOARD");
        intentFilter.addAction("com.torvetia.intent.SHOW_SIGN_IN_UI");
        intentFilter.addAction("com.torvetia.intent.SHOW_FEEBACK");
        intentFilter.addAction("com.torvetia.intent.SHOW_NEED_HELP");
        intentFilter.addAction("com.torvetia.intent.QUIT");
        intentFilter.addAction("com.torvetia.intent.UPDATE_WEB");

        intentFilter.addAction("com.torvetia.intent.REQUEST_LOCATION_PERMISSION");
        intentFilter.addAction("com.torvetia.intent.REQUEST_BLUETOOTH_PERMISSION");
        intentFilter.addAction("com.torvetia.intent.REQUEST_POST_NOTIFICATION_PERMISSION");
        intentFilter.addAction("com.torvetia.intent.IGNORE_BATTERY_OPTIMIZATION_PERMISSION");
    }

    /**
     * Instantiates a new MeterSdkActivityReceiver without a runnable
     *
     * @param activity the Activity that instantiate this MeterSdkActivityReceiver
     * @param m_sMeterGuid the prefix of the log tag
     */
    public MeterSdkActivityReceiver(final Activity activity, String m_sMeterGuid) {
        // With a null runnable, onReceive does nothing after the action has been handled.
        this(activity, null, m_sMeterGuid);
    }

    /**
     * The IntentFilter for all MeterSdk Util Intents
     */
    public IntentFilter getIntentFilter() {
        // The same filter instance is returned on every call, so callers share the list of actions
        // built in the constructor.
        return intentFilter;
    }

    /**
     * Handles receiving all MeterSdk Util Intents
     *
     * @param context the Context of the Activity calling this
     * @param intent the intent of the MeterSdk Util Intent
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            FDL.d(TAG, "onReceive - intent: " + intent);
            // A null intent returns before the runnable step, so the runnable is not posted in
            // that case.
            if (intent == null) return;

            final String strAction = intent.getAction();

            // A missing context or action is only logged; control still reaches the runnable step
            // at the end.
            if (context == null || strAction == null) {
                FDL.d(TAG, "onReceive - intent: " + NO_SUCH_ACTION);
            } else {
                // Extras are read without a null check, so an intent that carries no extras makes
                // the first getInt or getString throw; the outer catch logs it and the runnable is
                // skipped.
                final BaseBundle extras = intent.getExtras();

                if (strAction.equals("com.torvetia.intent.DISPLAY_ALERT_DIALOG")) {
                    final int m_iMessageID = extras.getInt("message_id");
                    final int m_iMessageType = extras.getInt("meter_app_message_type");
                    final int resource_id = extras.getInt("resource_id");
                    dialogUtil.displayAlertDialog(activity, m_iMessageID, m_iMessageType, resource_id);
                } else if (strAction.equals("com.torvetia.intent.DISPLAY_ERROR_DIALOG")) {
                    final int response_code = extras.getInt("response_code");
                    final String link = extras.getString("devicelink");
                    dialogUtil.displayErrorDialog(activity, response_code, link);
                } else if (strAction.equals("com.torvetia.intent.DISPLAY_MULTI_DIALOG")) {
                    dialogUtil.displayMultiDialog(activity, R.string.panelist_validation_error,
                            R.string.yes, MeterEventMessageType.EMAIL_FDL_405.ordinal(), R.string.not_now,
                            MeterEventMessageType.UNKNOWN.ordinal());
                } else if (strAction.equals("com.torvetia.intent.DISPLAY_MULTI_DEV_OK_DIALOG")) {
                    final String lable = extras.getString("devicelabel");
                    final String link = extras.getString("devicelink");
                    FDL.d(TAG, "devicelabel" + " " + lable + "devicelink" + " " + link);
                    dialogUtil.displayMultiDeviceDialog(activity, lable, link);
                } else if (strAction.equals("com.torvetia.intent.DISPLAY_PROGRESS_DIALOG") && params.getBoolPref(activity, "SigningIn", false)) {
                    // Any progress dialog that is still open is dismissed before a new one is
                    // created, so only one is tracked at a time.
                    if (dialog != null) {
                        dialogUtil.dismissOpenDialog(dialog, TAG);
                    }
                    dialog = dialogUtil.displayProgressDialog(activity, R.string.signing_in);
                } else if (strAction.equals("com.torvetia.intent.DISMISS_PROGRESS_DIALOG")) {
                    // The field is cleared after dismissal so that a later display call does not
                    // try to dismiss the same dialog again.
                    dialogUtil.dismissOpenDialog(dialog, TAG);
                    dialog = null;
                } else if (strAction.equals("com.torvetia.intent.DISPLAY_RETRY_DIALOG")) {
                    dialogUtil.displayRetryDialog(activity);
                } else if (strAction.equals("com.torvetia.intent.DISPLAY_RETRY_DIALOG_FROM_DOWNLOAD_FAILURE")) {
                    dialogUtil.displayRetryDialogFromDownloadFailure(activity);
                } else if (strAction.equals("com.torvetia.intent.DISPLAY_PRIVACY_DIALOG")) {
                    dialogUtil.displayPrivacyDialog(activity, null);
                } else if (strAction.equals("com.torvetia.intent.HIDE_KEYBOARD")) {
                    dialogUtil.hideKeyboardAndSetFocus(activity);
                } else if (strAction.equals("com.torvetia.intent.SHOW_SIGN_IN_UI")) {
                    appActivityUtil.showSignInUI(activity);
                } else if (strAction.equals("com.torvetia.intent.SHOW_FEEBACK")) {
                    // Logs are sent before the feedback screen opens, and sendFDL itself decides
                    // whether to skip sending.
                    this.sendFDL(context);
                    showFeedbackWebView(context);
                } else if (strAction.equals("com.torvetia.intent.SHOW_NEED_HELP")) {
                    showNeedHelpActivity(context);
                } else if (strAction.equals("com.torvetia.intent.QUIT")) {
                    String name = null;
                    // Quit receives null as the name unless the sender set the "name" extra.
                    if (extras.containsKey("name")) {
                        name = extras.getString("name");
                    }
                    appActivityUtil.quit(activity, name);
                } else if (!strAction.equals("com.torvetia.intent.UPDATE_WEB")) {
                    if (strAction.equals("com.torvetia.intent.REQUEST_LOCATION_PERMISSION")) {
                        // Mode passed to requestLocationPermission: 0 below Android 10 (foreground
                        // only), 2 on Android 10 and later (foreground, then background as a
                        // second step), 3 on Android 10 when the app targets 10 or lower (all
                        // three in one request).
                        int reqLocPerm = 0;
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            reqLocPerm = 2;
                            // Only on Android 10 itself, an app targeting Android 10 or lower asks for all location permissions at once
                            if(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                                try {
                                    PackageManager packageManager = context.getPackageManager();
                                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
                                    if (applicationInfo.targetSdkVersion <= Build.VERSION_CODES.Q) {
                                        reqLocPerm = 3;
                                    }
                                } catch (Exception e) {
                                    // If the package lookup fails, the code falls back to the
                                    // two-step mode used on later versions.
                                    reqLocPerm = 2;
                                }
                            }
                        }
                        requestLocationPermission(reqLocPerm);
                    } else if (strAction.equals("com.torvetia.intent.REQUEST_BLUETOOTH_PERMISSION")) {
                        requestBluetoothPermission();
                    } else if (strAction.equals("com.torvetia.intent.REQUEST_POST_NOTIFICATION_PERMISSION")) {
                        requestPostNotificationPermission();
                    } else if (strAction.equals("com.torvetia.intent.IGNORE_BATTERY_OPTIMIZATION_PERMISSION")) {
                        requestIgnoreBatteryOptPermission();
                        params.putBoolPref(activity, "onBoardingIgnoreBatteryOpt", true);
                    }
                }
            }

            // The runnable runs after every action that was handled or ignored without an
            // exception, including UPDATE_WEB and unknown actions.
            if (runnable != null) activity.runOnUiThread(runnable);
        } catch (Exception e) {
            FDL.e(TAG, "Exception", e);
        }
    }

    /**
     * Sends the collected device logs only when the meter is registered and the EULA has been
     * accepted or skipped, so nothing goes out before login.
     */
    private void sendFDL(final Context context) {
        final MeterSdkState state = MeterSdkState.convert(params.getIntPref(context, "meter_state"));
        boolean isEulaAccepted = EulaUtil.getInstance().isEulaAcceptedOrSkipped(context);

        if(state == MeterSdkState.ODM_METER_STATE_UNREGISTER || !isEulaAccepted) {
            FDL.d(TAG, NOT_SENDING_FDL_UNTIL_AFTER_LOGIN);
        } else {

            final Locale current = Locale.getDefault();
            // Logs the current locale next to the one saved at init, so the uploaded logs show
            // whether the language changed since startup.
            FDL.d(TAG, CURRENT_LOCALE
                    + current.getLanguage()
                    + "_" + current.getCountry()
                    + INIT_ + params.getStringPref(context, "locale_language_at_init")
                    + params.getStringPref(context, "locale_country_at_init"));

            // Forcing is switched on just before the send, so the upload happens now rather than
            // on the normal schedule.
            FDL.forceSending(context);
            FDL.sendFDL(context, "user");
        }
    }

    /*
     * Opens the FeedbackActivity through the service runnable handler.
     */
    private void showFeedbackWebView(final Context context) {
        // The activity is launched from a Runnable given to handleServiceRunnable rather than
        // started directly.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    final String feedbackEmail = params.getStringPref(context, "fdl_email_to");
                    final Intent intent = new Intent(context, FeedbackActivity.class);
                    // NEW_TASK is set because the context passed in need not be an Activity, and
                    // starting an activity from a non-Activity context requires this flag.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    final String[] emailTo = new String[]{feedbackEmail};
                    // The last username entered goes in the CC field and the configured feedback
                    // address goes in the TO array, as EXTRA_EMAIL expects an array of strings.
                    intent.putExtra(Intent.EXTRA_CC, params.getStringPref(context, "last_enetered_username"));
                    intent.putExtra("hardware_id", Utility.getHardwareID(context));
                    intent.putExtra(Intent.EXTRA_EMAIL, emailTo);
                    // The body is the JSON device report built by getExtraTextForSupport.
                    intent.putExtra(Intent.EXTRA_TEXT, getExtraTextForSupport(context));
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    FDL.e(TAG, "Exception", e);
                } catch (Exception e) {
                    FDL.e(TAG, "Exception", e);
                }
            }
        };
        appActivityUtil.handleServiceRunnable(context, runnable);
    }

    /**
     * Flow for mode 2: with coarse or fine still missing, the first call asks for both with code 2
     * and records that it asked; later calls open the app settings page. Once both are granted, a
     * further call asks for background location with code 3 unless it is already granted.
     */
    private void requestLocationPermission(final int reqLocPerm) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Mode 1 ends here without asking; onReceive only ever passes 0, 2 or 3.
            if (reqLocPerm == 1) {
                return;
            }
            // Mode 3 asks for foreground and background together on every call and does not set
            // the locationPermissionAsked flag.
            if(reqLocPerm == 3) {
                ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION }, REQUEST_BG_LOCATION_PERMISSION);
                return;
            }
            // The flag allows only one in-app request for foreground location; after that the user
            // has to grant it in settings.
            if(!params.getBoolPref(activity, "locationPermissionAsked")) {
                params.putBoolPref(activity, "locationPermissionAsked", true);
                ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_LOCATION_PERMISSION);
                return;
            }
            // Permission was already asked once; open the app's settings page instead
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            intent.setData(uri);
            activity.startActivity(intent);
            return;
        }
        // Mode 0 asks only for foreground location, so once both foreground permissions are
        // granted there is nothing left to do.
        if(reqLocPerm == 0) {
            return;
        }
        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.ACCESS_BACKGROUND_LOCATION }, REQUEST_BG_LOCATION_PERMISSION);
    }

    /**
     * Checks only BLUETOOTH_SCAN but requests scan and connect together, and only on Android 12 or
     * later, where these permissions are granted at runtime.
     */
    private void requestBluetoothPermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The literal 1 is the same value as REQUEST_ENABLE_BT.
                ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT }, 1);
            }
        }
    }

    private void requestPostNotificationPermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Asks only on Android 13 or later, where posting notifications became a runtime
            // permission; the literal 4 matches REQUEST_NOTIFICATION_PERMISSION.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.POST_NOTIFICATIONS }, 4);
            }
        }
    }

    @SuppressLint("BatteryLife")
    private void requestIgnoreBatteryOptPermission() {
        Intent intent = new Intent();
        String packageName = activity.getPackageName();
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // If the app is already exempt, the general battery-optimization settings list opens;
        // otherwise the system dialog asking to exempt this package opens.
        if(pm.isIgnoringBatteryOptimizations(packageName))
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        else {
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
        }
        // The result comes back to the Activity's onActivityResult with request code 5; onReceive
        // sets the onboarding preference right after this call returns.
        activity.startActivityForResult(intent, REQUEST_CODE_IGNORE_BATTERY_OPTIMIZATION);
    }

    /*
     * This method is called to display the NeedHelpActivity.
     */
    private void showNeedHelpActivity(final Context context) {
        // Follows the same pattern as showFeedbackWebView: the start is deferred through
        // handleServiceRunnable and uses NEW_TASK because the context need not be an Activity.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    final Intent intent = new Intent(context, NeedHelpActivity.class);

                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    FDL.e(TAG, "Exception", e);
                } catch (Exception e) {
                    FDL.e(TAG, "Exception", e);
                }
            }
        };
        appActivityUtil.handleServiceRunnable(context, runnable);
    }

    /**
     * Builds the support text as a JSON array: first the device-info rows refreshed for the
     * companion app and read back from the database, then the heartbeat appended as the last
     * element.
     */
    private String getExtraTextForSupport(final Context context) {
        final StringBuilder sb = new StringBuilder();
        try {
            final JSONArray array = new JSONArray();
            // Device info is refreshed first so that the database read just after it returns
            // current values.
            DeviceInfoMeter.getInstance().retrieveDeviceInfo(context, "com.torvetia.companionapp", true);
            DbAdapter.getDbAdapter(context).getDeviceInfoMeterData(array, "com.torvetia.companionapp");
            array.put(MeterSdk.getHeartbeat(context, "com.torvetia.companionapp", true));
            sb.append(array);
        } catch (Exception e) {
            FDL.e(TAG, "Exception", e);
        }
        // The builder is only filled after every step succeeds, so any exception makes this return
        // an empty string rather than partial JSON.
        return sb.toString();
    }

}
