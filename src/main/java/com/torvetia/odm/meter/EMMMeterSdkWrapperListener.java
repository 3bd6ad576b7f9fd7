/*
 * Implements the meter SDK wrapper's UI callbacks by turning each one into an Android action. Most
 * callbacks send a broadcast with a com.torvetia.intent action and extras for the app's screens to
 * receive. A few start an activity directly, and the notification callbacks forward to the
 * Notificator singleton. The state-dependent ones, such as main UI, EULA updates, settings checks
 * and dialog dismissal, delegate to a helper obtained from the PostLoginHelperFactoryBase passed
 * in, handing this listener back so the helper can call into it. The constructor's context is used
 * for every broadcast, notification and activity start, and no other state changes between calls.
 */
package com.torvetia.odm.meter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.torvetia.meter.MeterAppMessageType;
import com.torvetia.meter.MeterSdkState;
import com.torvetia.meter.MeterSdkWrapper;
import com.torvetia.meter.MeterSdkWrapperIntents;
import com.torvetia.meter.MeterSdkWrapperListener;
import com.torvetia.meter.MeterUIInteractions;
import com.torvetia.meter.PostLoginHelperFactoryBase;
import com.torvetia.meter.adapters.DeviceItem;
import com.torvetia.meter.eula.EulaUtil;
import com.torvetia.odm.R;
import com.torvetia.odm.metersdkapplication.DeviceListActivity;
import com.torvetia.odm.metersdkapplication.EulaActivity;
import com.torvetia.odm.metersdkapplication.LoginProgressRunnable;
import com.torvetia.odm.metersdkapplication.NielsenMobileMeterActivity;
import com.torvetia.odm.metersdkapplication.Notificator;
import com.torvetia.odm.metersdkapplication.ProgressActivity;
import com.torvetia.odm.metersdkapplication.app.NielsenMobileApp;
import com.torvetia.odm.reactjs.SignIn;
import com.torvetia.odm.utilities.AppActivityUtil;
import com.torvetia.odm.utilities.DialogUtil;
import com.torvetia.odm.utilities.NavigationUtil;

import java.util.ArrayList;
import java.util.List;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.MeterSdkConstants;
import nielsen.metersdk.utilities.MeterSdkNames;

public class EMMMeterSdkWrapperListener
        implements MeterSdkWrapperListener
{
    private final MeterSdkConstants meterSdkConstants = MeterSdkConstants.getInstance();
    private final DialogUtil dialogUtil = DialogUtil.getInstance();
    private final EMMMeterSdkWrapperStrings meterSdkWrapperStrings = EMMMeterSdkWrapperStrings.getInstance();
    private final AppActivityUtil appActivityUtil = AppActivityUtil.getInstance();
    private final Context context;
    private final EulaUtil eulaUtil = EulaUtil.getInstance();
    private final MeterSdkWrapperIntents meterSdkWrapperIntents = MeterSdkWrapperIntents.getInstance();
    private final MeterSdkNames names = MeterSdkNames.getInstance();
    /**
     * The helper is not cached: getInstance is called with the stored context on every delegated
     * callback.
     */
    private final PostLoginHelperFactoryBase postLoginHelperFactoryBase;
    private final String SHOW_EULA_UI = "showEulaUI";
    private final String TAG = "NMS:EMMMeterSdkWrapperListener";
    private final String CLOSE_ACTIVITY = "closeActivity: ";

    public EMMMeterSdkWrapperListener(Context context, PostLoginHelperFactoryBase postLoginHelperFactoryBase)
    {
        this.context = context;
        this.postLoginHelperFactoryBase = postLoginHelperFactoryBase;
    }

    public void addStatusInfo(Intent intent, MeterUIInteractions.Status status) { }

    @Override
    public void cancelEulaReminder()
    {
        Notificator.getInstance(this.context).cancelAcceptNewEulaReminder();
    }

    @Override
    public void cancelNotification(MeterUIInteractions.Status status)
    {
        // Notificator is looked up with the stored context on each call; every notification
        // callback in this class follows the same pattern.
        Notificator.getInstance(this.context).cancelNotification(status);
    }

    @Override
    public void cancelSignInReminder()
    {
        Notificator.getInstance(this.context).cancelSignInReminder();
    }

    @Override
    public void checkAppSettingsAndShowMainUI(MeterUIInteractions meterUIInteractions, MeterSdkState state, MeterUIInteractions.Status status, boolean forceStatusUpdate)
    {
        // Passes this listener as the callback target, so the helper can respond by calling back
        // into methods of this class.
        this.postLoginHelperFactoryBase.getInstance(this.context).checkAppSettingsAndShowMainUI(this.context, "NMS:EMMMeterSdkWrapperListener", this, meterUIInteractions, state, status, forceStatusUpdate);
    }

    /**
     * Asks open screens to close by broadcasting the QUIT action with the activity class name in
     * the "name" extra.
     */
    public void closeActivity(String activityName)
    {
        FDL.d("NMS:EMMMeterSdkWrapperListener", "closeActivity: " + activityName);
        Intent intent = new Intent();
        intent.setAction("com.torvetia.intent.QUIT");
        intent.putExtra("name", activityName);
        this.context.sendBroadcast(intent);
    }

    @Override
    public void closeApp()
    {
        // Passes no name, so the QUIT broadcast carries a null "name" extra rather than a specific
        // activity class.
        closeActivity(null);
    }

    public void closeProgress()
    {
        // Targets the progress screen by its fully qualified class name, here
        // com.torvetia.odm.metersdkapplication.ProgressActivity.
        closeActivity(ProgressActivity.class.getName());
    }

    @Override
    public void dismissOpenDialog(MeterUIInteractions meterUIInteractions)
    {
        FDL.d("NMS:EMMMeterSdkWrapperListener", "dismissOpenDialog: ");
        // The helper's dismissal runs first, then DialogUtil's own dismissal, so both paths are
        // tried on every call.
        this.postLoginHelperFactoryBase.getInstance(this.context).dismissOpenDialog(this.context, "NMS:EMMMeterSdkWrapperListener", this, meterUIInteractions);
        this.dialogUtil.dismissOpenDialog("NMS:EMMMeterSdkWrapperListener");
    }

    /**
     * Maps a PLV response code to a string resource and, when one exists, broadcasts it along with
     * the message type and button resource; typeValue and resId pass through unchanged.
     */
    @Override
    public void displayAlertDialog(int plvResponseCode, int typeValue, int resId)
    {
        FDL.d("NMS:EMMMeterSdkWrapperListener", "displayAlertDialog: " + plvResponseCode);
        int messageId;
        switch (plvResponseCode)
        {
            case -300:
                messageId = R.string.eula_refuse_message;
                break;
            case 403:
                messageId = R.string.error_403_text;
                break;
            case 412:
                messageId = R.string.error_412_unable_to_verify_text;
                break;
            case 500:
                messageId = R.string.error_500_text;
                break;
            case -109:
                messageId = R.string.contact_nielsen;
                break;
            case -108:
                messageId = R.string.no_data_connection;
                break;
            case -107:
                messageId = R.string.server_generic_error;
                break;
            case -106:
                messageId = R.string.server_unreachable;
                break;
            case -105:
                messageId = R.string.eula_uninstall_message;
                break;
            case 453:
                messageId = R.string.error_453_text;
                break;
            case 454:
                messageId = R.string.error_454_text;
                break;
            case 455:
                messageId = R.string.error_455_text;
                break;
            case 456:
                messageId = R.string.error_456_text;
                break;
            case 457:
                messageId = R.string.error_457_text;
                break;
            // Integer.MIN_VALUE serves as the no-message sentinel: code 404, for example, has no
            // case, lands here, and reaches only the warning log below.
            default:
                messageId = Integer.MIN_VALUE;
                break;
        }
        // Codes without a message are only logged
        if (messageId != Integer.MIN_VALUE)
        {
            Intent intent = new Intent();
            intent.setAction("com.torvetia.intent.DISPLAY_ALERT_DIALOG");
            intent.putExtra("message_id", messageId);
            intent.putExtra("meter_app_message_type", typeValue);
            intent.putExtra("resource_id", resId);
            this.context.sendBroadcast(intent);
            return;
        }
        FDL.w("NMS:EMMMeterSdkWrapperListener", "displayAlertDialog: " + plvResponseCode);
    }

    @Override
    public void displayDialog(int responseCode, MeterAppMessageType meterAppMessageType)
    {
        FDL.d("NMS:EMMMeterSdkWrapperListener", "displayDialog - responseCode: " + responseCode);
        // Routes through displayAlertDialog with the ok string as the button resource, so a code
        // such as 403 becomes error_403_text with that button, while an unmapped code shows
        // nothing.
        displayAlertDialog(responseCode, meterAppMessageType.getValue(), R.string.ok);
    }

    @Override
    public void displayErrorDialog(int responseCode, String deviceLink)
    {
        FDL.d("NMS:EMMMeterSdkWrapperListener", "displayErrorDialog");
        Intent intent = new Intent();
        intent.setAction("com.torvetia.intent.DISPLAY_ERROR_DIALOG");
        // Unlike displayAlertDialog, the response code is sent untranslated, together with the
        // device link.
        intent.putExtra("response_code", responseCode);
        intent.putExtra("devicelink", deviceLink);
        this.context.sendBroadcast(intent);
    }

    @Override
    public void displayMultiDeviceDialog(String deviceLabel, String deviceLink)
    {
        FDL.d("NMS:EMMMeterSdkWrapperListener", "displayMultiDeviceDialog - deviceLink: " + deviceLink);
        Intent intent = new Intent();
        intent.setAction("com.torvetia.intent.DISPLAY_MULTI_DEV_OK_DIALOG");
        intent.putExtra("devicelabel", deviceLabel);
        intent.putExtra("devicelink", deviceLink);
        this.context.sendBroadcast(intent);
    }

    @Override
    public void displayMultiDialog(int responseCode)
    {
        FDL.d("NMS:EMMMeterSdkWrapperListener", "displayMultiDeviceDialog - deviceLink: " + null);
        Intent intent = new Intent();
        intent.setAction("com.torvetia.intent.DISPLAY_MULTI_DIALOG");
        this.context.sendBroadcast(intent);
    }

    @Override
    public void displayProgressDialog(String name)
    {
        FDL.d("NMS:EMMMeterSdkWrapperListener", "displayProgressDialog:");
        Intent intent = new Intent();
        intent.setAction("com.torvetia.intent.DISPLAY_PROGRESS_DIALOG");
        this.context.sendBroadcast(intent);
    }

    @Override
    public void displayRetryDialog()
    {
        FDL.d("NMS:EMMMeterSdkWrapperListener", "displayRetryDialog");
        Intent intent = new Intent();
        intent.setAction("com.torvetia.intent.DISPLAY_RETRY_DIALOG");
        this.context.sendBroadcast(intent);
    }

    @Override
    public void displayRetryDialogFromDownloadFailure()
    {
        FDL.d("NMS:EMMMeterSdkWrapperListener", "displayRetryDialogFromDownloadFailure");
        Intent intent = new Intent();
        // A separate action from displayRetryDialog, so receivers can tell a download-failure
        // retry apart from the general one.
        intent.setAction("com.torvetia.intent.DISPLAY_RETRY_DIALOG_FROM_DOWNLOAD_FAILURE");
        this.context.sendBroadcast(intent);
    }

    @Override
    public void eulaUpdateReceived(MeterSdkState state, MeterUIInteractions.Status status, boolean isEulaAccepted, boolean isUnregistered)
    {
        // Both flags are forwarded untouched; the helper decides what to show and gets this
        // listener for the follow-up UI calls.
        this.postLoginHelperFactoryBase.getInstance(this.context).eulaUpdateReceived(this.context, "NMS:EMMMeterSdkWrapperListener", this, state, status, isEulaAccepted, isUnregistered);
    }

    @Override
    public Context getContext()
    {
        return this.context;
    }

    @Override
    public void handleActionView(Context context, Uri uri)
    {
        // Uses the context passed in, not the stored one, so the caller decides which context
        // handles the view.
        NavigationUtil.getInstance().handleActionView(context, uri);
    }

    @Override
    public void handleFcmNotification()
    {
        FDL.d("NMS:EMMMeterSdkWrapperListener", "com.torvetia.intent.ACTION_UPDATE_FCM_NOTIFICATIONS");
        Intent intent = new Intent();
        intent.setAction("com.torvetia.intent.ACTION_UPDATE_FCM_NOTIFICATIONS");
        this.context.sendBroadcast(intent);
    }

    @Override
    public void handlePlvError(String email, String password, String token, long delay)
    {
        // Repeats the sign-in flow by calling SignIn's onClick with the given credentials, token
        // and delay, using the stored context.
        SignIn.getInstance().onClick(this.context, email, password, token, delay);
    }

    @Override
    public void hideKeyBoard()
    {
        FDL.d("NMS:EMMMeterSdkWrapperListener", "hideKeyBoard");
        Intent intent = new Intent();
        intent.setAction("com.torvetia.intent.HIDE_KEYBOARD");
        this.context.sendBroadcast(intent);
    }

    @Override
    public boolean isSkipEula()
    {
        // The answer comes from the helper obtained for the stored context at the moment of the
        // call.
        return this.postLoginHelperFactoryBase.getInstance(this.context).isSkipEula();
    }

    @Override
    public void launchEnrollmentBrowser()
    {
        NavigationUtil.getInstance().launchEnrollmentBrowser(this.context);
    }

    @Override
    public void notifyActionNeeded()
    {
        Notificator.getInstance(this.context).notifyActionNeeded();
    }

    @Override
    public void notifyAppUsageSettings()
    {
        Notificator.getInstance(this.context).notifyAppUsageSettings();
    }

    @Override
    public void notifyTurnPermissionsOnReminder()
    {
        Notificator.getInstance(this.context).notifyTurnPermissionsOnReminder();
    }

    @Override
    public void notifyUnregistered()
    {
        Notificator.getInstance(this.context).notifyUnregistered();
    }

    @Override
    public void notifyVpnDisconnected()
    {
        Notificator.getInstance(this.context).notifyVpnDisconnected();
    }

    @Override
    public void notifyAcceptNewEulaReminder()
    {
        Notificator.getInstance(this.context).notifyAcceptNewEulaReminder();
    }

    @Override
    public void onCreate(MeterSdkWrapper meterSdkWrapper)
    {
        // Hands the wrapper reference to Notificator; onDestroy below is its counterpart.
        Notificator.getInstance(this.context).onCreate(meterSdkWrapper);
    }

    @Override
    public void onDestroy()
    {
        Notificator.getInstance(this.context).onDestroy();
    }

    @Override
    public void showDeviceListUI(List<DeviceItem> devices, String username, String password, String panelistId)
    {
        FDL.d("NMS:EMMMeterSdkWrapperListener", "showDeviceListUI");
        // Stops the login progress tagged NMS:SignInActivity before the device list activity
        // opens.
        LoginProgressRunnable.setStopped("NMS:SignInActivity");
        Intent intent = new Intent(this.context, DeviceListActivity.class);
        // setFlags replaces any flags already on the intent with this raw value.
        intent.setFlags(268435456);
        // These extra keys must match, character for character, whatever keys DeviceListActivity
        // reads.
        intent.putExtra("last_enetered_username", username);
        intent.putExtra("last_entered_password", password);
        intent.putExtra("panelistid", panelistId);
        // The raw ArrayList cast requires the caller's list to be an ArrayList; any other List
        // implementation throws ClassCastException here.
        intent.putParcelableArrayListExtra("device_names", (ArrayList)devices);
        this.context.startActivity(intent);
    }

    @Override
    public void showEulaUI()
    {
        // Does nothing while no app screen is in the foreground. If a screen is in front but it is
        // not EulaActivity, the EULA is launched at once. If EulaActivity itself is in front, it
        // is launched again only when EulaUtil reports the status "not_shown", and otherwise
        // nothing happens.
        String eulaFullStatus;
        NielsenMobileApp app = NielsenMobileApp.getInstance();
        if (app.isAnyForeground())
        {
            if (!app.isForeground(EulaActivity.class))
            {
                FDL.d("NMS:EMMMeterSdkWrapperListener", "showEulaUI");
                this.appActivityUtil.launchEula(this.context, null, "NMS:EMMMeterSdkWrapperListener");
                return;
            }
        }
        else
        {
            return;
        }
        eulaFullStatus = this.eulaUtil.getEulaFullStatus(this.context);
        FDL.d("NMS:EMMMeterSdkWrapperListener", eulaFullStatus);
        if ("not_shown".equals(eulaFullStatus))
        {
            FDL.d("NMS:EMMMeterSdkWrapperListener", "showEulaUI");
            this.appActivityUtil.launchEula(this.context, null, "NMS:EMMMeterSdkWrapperListener");
            return;
        }
    }

    @Override
    public void showMainUI()
    {
        this.appActivityUtil.showMainUI(this.context);
    }

    @Override
    public void showMainUI(MeterSdkState meterSdkState, MeterUIInteractions.Status status, boolean isEulaAccepted, boolean isUnregistered)
    {
        FDL.d("NMS:EMMMeterSdkWrapperListener", "showMainUI - MeterUIInteractions.Status: " + status);
        // Logs the status, then leaves the choice of screen to the helper; showMainUIActual is the
        // method that actually starts the main activity.
        this.postLoginHelperFactoryBase.getInstance(this.context).showMainUI(this.context, "NMS:EMMMeterSdkWrapperListener", this, meterSdkState, status, isEulaAccepted, isUnregistered);
    }

    @Override
    public void showMainUIActual(MeterSdkState meterSdkState, MeterUIInteractions.Status status)
    {
        Intent intent = new Intent(this.context, NielsenMobileMeterActivity.class);
        // State travels as its toString text and status as its ordinal, so a receiver must rebuild
        // them the same way, e.g. status via MeterUIInteractions.Status.values()[ordinal].
        intent.setFlags(268468224);
        intent.putExtra("state", meterSdkState.toString());
        intent.putExtra("status", status.ordinal());
        this.context.startActivity(intent);
    }

    @Override
    public void showSignInUI()
    {
        Intent intent = new Intent();
        // The no-argument form broadcasts; the overload below instead asks AppActivityUtil to show
        // sign-in with the caller's context.
        intent.setAction("com.torvetia.intent.SHOW_SIGN_IN_UI");
        this.context.sendBroadcast(intent);
    }

    @Override
    public void showSignInUI(Context context)
    {
        this.appActivityUtil.showSignInUI(context);
    }

    @Override
    public void updateUIState()
    {
        FDL.d("NMS:EMMMeterSdkWrapperListener", "com.torvetia.intent.ACTION_UPDATE_STATUS");
        Intent intent = new Intent();
        // Only the two updateUIState broadcasts in this class set a package, which limits delivery
        // to receivers inside this app.
        intent.setPackage(this.context.getPackageName());
        intent.setAction("com.torvetia.intent.ACTION_UPDATE_STATUS");
        this.context.sendBroadcast(intent);
    }

    @Override
    public void updateUIState(MeterSdkState meterSdkState)
    {
        FDL.d("NMS:EMMMeterSdkWrapperListener", "updateUIState");
        Intent intent = new Intent();
        intent.setPackage(this.context.getPackageName());
        intent.setAction("com.torvetia.intent.ACTION_UPDATE_METER_ENGINE_STATE");
        // The state is sent as toString text, so a receiver must parse that text back, and
        // renaming a state changes the payload.
        intent.putExtra("state", meterSdkState.toString());
        this.context.sendBroadcast(intent);
    }

    @Override
    public void updateUIState(MeterSdkState state, MeterUIInteractions.Status status)
    {
        FDL.d("NMS:EMMMeterSdkWrapperListener", "updateUIState");
        // This two-argument form goes to the helper, which decides what to update; the zero- and
        // one-argument forms broadcast directly.
        this.postLoginHelperFactoryBase.getInstance(this.context).updateUIState(this.context, "NMS:EMMMeterSdkWrapperListener", this, state, status);
    }
}
