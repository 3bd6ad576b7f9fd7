/*
 * Builds and shows the app's dialogs from one shared singleton: progress spinners, retry and error
 * alerts chosen by server status code, EULA alerts and language pickers, permission prompts, a
 * privacy policy web view, generic one- and two-button dialogs, and a three-step app review flow.
 * Most display methods build an AlertDialog on a themed context, store it in m_OpenDialog, attach
 * a DialogKeyListener and show it through showDialog. showDialog skips activities that are
 * finishing and logs any failure to show. Button handlers clear m_OpenDialog, and
 * displayPermissionsDialog shows only while that field is null, so the field marks the dialog
 * currently tracked. Clicks mostly act by sending broadcasts, finishing the activity or starting
 * another screen.
 */
package com.torvetia.odm.utilities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.torvetia.meter.MeterAppMessageType;
import com.torvetia.meter.MeterSdkWrapperIntents;
import com.torvetia.meter.eula.Eula;
import com.torvetia.meter.eula.EulaUtil;
import com.torvetia.meter.eula.PrivacyPolicyUtil;
import com.torvetia.meter.utilities.DialogTracker;
import com.torvetia.meter.utilities.PLVUtil;
import com.torvetia.odm.NielsenMobileMeter;
import com.torvetia.odm.R;
import com.torvetia.odm.meter.EMMMeterSdkWrapperStrings;
import com.torvetia.odm.meter.UIFeatures;
import com.torvetia.odm.metersdkapplication.DialogKeyListener;
import com.torvetia.odm.metersdkapplication.EulaActivity;
import com.torvetia.odm.metersdkapplication.NielsenMobileMeterActivity;
import com.torvetia.odm.metersdkapplication.PermissionsActivity;
import com.torvetia.odm.metersdkapplication.adapters.EulaLanguagesAdapter;
import com.torvetia.odm.metersdkapplication.app.NielsenMobileApp;

import java.util.List;
import java.util.Locale;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.meters.DeviceInfoMeter;
import nielsen.metersdk.models.DeviceInfo;
import nielsen.metersdk.utilities.AndroidConstants;
import nielsen.metersdk.utilities.CommonSeps;
import nielsen.metersdk.utilities.CrashlyticsUtil;
import nielsen.metersdk.utilities.LocaleUtils;
import nielsen.metersdk.utilities.MeterSdkConstants;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.NetworkUtil;
import nielsen.metersdk.utilities.SettingsUtil;

/**
 * Eagerly created singleton with a private constructor, reached through getInstance. Its helpers
 * are cached singletons. m_OpenDialog, m_AttemptsCounter and the span positions are instance state
 * shared by every caller. No synchronization guards them.
 */
public class DialogUtil{
    public final String LOG_TAG = "NMS:DialogUtil";

    private static final DialogUtil instance = new DialogUtil();
    private final CommonSeps commonSeps = CommonSeps.getInstance();
    private final MeterSdkNames tdcpNames = MeterSdkNames.getInstance();
    private final AndroidConstants androidConstants = AndroidConstants.getInstance();
    private final LocaleUtils localeUtils = LocaleUtils.getInstance();
    private final MeterSdkWrapperIntents meterSdkWrapperIntents = MeterSdkWrapperIntents.getInstance();
    private final MeterSdkConstants meterSdkConstants = MeterSdkConstants.getInstance();
    private final DialogTracker dialogTracker = DialogTracker.getInstance();
    private final EMMMeterSdkWrapperStrings meterSdkWrapperStrings = EMMMeterSdkWrapperStrings.getInstance();
    private final AppActivityUtil appActivityUtil = AppActivityUtil.getInstance();
    private final EulaUtil eulaUtil = EulaUtil.getInstance();
    private final SettingsUtil settingsUtil = SettingsUtil.getInstance();
    private final NetworkUtil networkUtil = NetworkUtil.getInstance();
    private final PrivacyPolicyUtil privacyPolicyUtil = PrivacyPolicyUtil.getInstance();
    private final PLVUtil plvUtil = PLVUtil.getInstance();
    private final PrivacyUtil privacyUtil = PrivacyUtil.getInstance();

    private final String DISPLAY_AGF_DIALOG = "displayAGFDialog";
    private final String DISPLAY_MULTI_DIALOG = "displayMultiDialog";
    private final String DISPLAY_EULA_ALERT = "displayEulaAlert";
    private final String DISPLAY_EULA_LANGUAGE_DIALOG = "displayEulaLanguageDialog";
    private final String DISPLAY_PRIVACY_DIALOG = "displayPrivacyDialog";

    private final String NEGATIVE_LINK = "negativeLink: ";
    private final String POSITIVE_LINK = "positiveLink: ";
    private final String IS_BACKGROUND_ = "isBackground: ";

    /**
     * Preference key read by displayRetryDialog to get how many failed sign-in attempts are
     * allowed before the reset-password question replaces the plain Retry/Close dialog.
     */
    public final String MAX_BAD_CRED_TRIES = "max_bad_creds_tries";

    /**
     * Counts displayRetryDialog calls since the last reset. It lives only in this in-memory
     * singleton, so it starts again from zero in a new process. displayRetryDialog sets it back to
     * zero once the threshold dialog is shown.
     */
    private int m_AttemptsCounter = 0;

    /**
     * Tracker key for the EULA language picker, which has no message resource to key on. The same
     * value goes to showDialog and to dismiss, so the DialogTracker entry made on show is the one
     * removed.
     */
    private final int EULA_LANGUAGE_DIALOG_ID = 987;
    /**
     * Marks "no button" for displayAGFDialog. A button whose resource id equals this value is left
     * off the dialog entirely.
     */
    private final static int NULL_RESOURCE_ID = -1;

    /**
     * The dialog most recently built by the tracked display methods. Button handlers and
     * dismiss(int) set it to null, dismissOpenDialog(String) closes it, and display() closes the
     * old one before replacing it.
     */
    private Dialog m_OpenDialog;

    /**
     * Base URL for HTML passed in as a string, so relative links and images inside it resolve
     * against the app's bundled assets folder.
     */
    private final String ASSETS_BASE_URL = "file:///android_asset/";

    /**
     * Character range of the underlined, clickable link in the review-response subtitle, start
     * inclusive and end exclusive. setSpanPositionForMultiLang overwrites both values before every
     * use, so these initial values only matter until then.
     */
    private int spanStartPosition = 7;
    private int spanEndPosition = 17;

    public static DialogUtil getInstance() { return instance; }

    private DialogUtil() {}

    private final boolean deviceWithoutProgressDrawable = false;


    /**
     * Shows the dialog only while the activity is not finishing, because showing a dialog over a
     * finishing activity's window can throw. messageID goes to DialogTracker only after show()
     * returns, so a failed show leaves no tracked entry. Exceptions are logged and swallowed, so
     * callers get no signal of failure.
     */
    public void showDialog(Activity activity, Dialog dialog,int messageID){
        if(!activity.isFinishing()){
            try {
                dialog.show();
                dialogTracker.show(messageID);
            }catch (Exception e){
                FDL.e(LOG_TAG, "Exception", e);
            }
        }
    }

    /**
     * Same finishing guard and exception handling, but nothing is recorded in DialogTracker.
     * Callers therefore need no matching dismiss(int).
     */
    public void showDialog(Activity activity, Dialog dialog){
        if(!activity.isFinishing()){
            try {
                dialog.show();
            }catch (Exception e){
                FDL.e(LOG_TAG, "Exception", e);
            }
        }
    }

    /**
     * Closes the stored dialog only if it is showing, and logs its owner class for diagnosis. The
     * field is nulled in every case, even when nothing was showing, so a later
     * displayPermissionsDialog is no longer blocked.
     */
    public void dismissOpenDialog(String reason) {
        if (m_OpenDialog != null && m_OpenDialog.isShowing()) {
            Activity owner = m_OpenDialog.getOwnerActivity();
            String ownerName = null;

            if (owner != null) {
                ownerName = owner.getClass().getName();
            }

            FDL.d(LOG_TAG, "dismissOpenDialog: " + ownerName + ": " + owner + " reason: " + reason);
            m_OpenDialog.dismiss();
        }
        m_OpenDialog = null;
    }

    /**
     * Works on a caller-supplied dialog and leaves m_OpenDialog untouched. Returns true only when
     * the dialog was non-null and showing and has now been dismissed. Null or hidden dialogs give
     * false, so callers can tell whether anything was closed.
     */
    public boolean dismissOpenDialog(Dialog dialog, String reason) {
        FDL.d(LOG_TAG, "dismissOpenDialog: " + dialog + " reason: " + reason);
        if ( dialog != null && dialog.isShowing()) {
            Activity owner = dialog.getOwnerActivity();
            String ownerName = null;

            if (owner != null) {
                ownerName = owner.getClass().getName();
            }

            FDL.d(LOG_TAG, "dismissOpenDialog: " + ownerName + ": " + owner + " reason: " + reason);
            dialog.dismiss();
            return true;
        }
        return false;
    }

    public ProgressDialog displayProgressDialog(Activity appContext,final int message_id){
        // Resolves the message resource through eulaUtil and then uses the String overload, so the
        // same empty-message rules apply.
        return displayProgressDialog(appContext,eulaUtil.getString(appContext,message_id));
    }

    public ProgressDialog displayProgressDialog(Activity appContext){
        // A null message takes the empty branch of the String overload: no text is set and the
        // spinner is resized to wrap content.
        final String message = null;
        return displayProgressDialog(appContext,message);
    }

    public ProgressDialog displayProgressDialog(final Activity appContext,final String message){
        FDL.d(LOG_TAG,
                "displayProgressDialog:" + appContext.getClass().getName() + ": " + appContext + " message_id: " + message);
        // Captured by the local MyDialog class so that its onCreate knows whether a message was
        // given.
        final boolean empty = TextUtils.isEmpty(message);
        // Local ProgressDialog subclass that keeps the view passed to setView, so onCreate can
        // find android.R.id.progress in it. If no view was captured, the lookup throws and the
        // exception is caught and logged.
        class MyDialog extends ProgressDialog {
            public View view;

            MyDialog(Context ctx, int theme){
                super(ctx, theme);
            }

            @Override
            protected void onCreate(Bundle savedInstance) {
                try {
                    super.onCreate(savedInstance);
                    if (empty) {
                        View v = view.findViewById(android.R.id.progress);
                        // Wrap-content layout params keep the spinner at its own size when there
                        // is no message text beside it.
                        v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        v.invalidate();
                    }
                }catch (Exception e){
                    FDL.e(LOG_TAG, "Exception", e);
                }
            }

            @Override
            public void setView(View v) {
                view = v;
                super.setView(v);
            }

        }

        ProgressDialog r = new MyDialog(appContext, R.style.DialogStyle);
        if(deviceWithoutProgressDrawable){
            r.setIndeterminate(true);
            r.setIndeterminateDrawable(appContext.getResources().getDrawable(R.drawable.progress_nielsen));
        }
        r.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        if (!empty) {
            r.setMessage(message);
        }
        // Not cancelable by back or outside touch. The caller must close the spinner, usually
        // through dismissOpenDialog, because the dialog is stored in m_OpenDialog.
        r.setCancelable(false);
        m_OpenDialog = r;
        r.setOnKeyListener(new DialogKeyListener());
        showDialog(appContext,m_OpenDialog);
        // Returned even when showDialog skipped showing it for a finishing activity. The caller
        // then holds a dialog that never appeared.
        return r;
    }

    public void displayRetryDialog(final Activity activity) {
        FDL.d(LOG_TAG, "displayRetryDialog");

        // Pre-increment: the counter rises before the comparison. Example with the preference at
        // 3: the first and second calls show Retry/Close, the third makes the counter 3, which is
        // at least 3, so the reset-password question is shown and the counter goes back to 0. A
        // stored value of 0 or below sends every call to this branch.
        if (++m_AttemptsCounter >= MeterSdkParams.getInstance().getIntPref(activity, MAX_BAD_CRED_TRIES)) {
            // Yes broadcasts the RESET_PASSWORD type and No broadcasts the ENROLL type, both on
            // the app-handler action used by displayMultiDialogAppHandler.
            displayMultiDialogAppHandler(activity, R.string.we_were_unable_to_verify, R.string.yes, MeterAppMessageType.RESET_PASSWORD.getValue(), R.string.no, MeterAppMessageType.ENROLL.getValue());
            m_AttemptsCounter = 0;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.DialogStyle));

            // This local LOG_TAG shadows the field, so both button listeners log under a
            // retry-specific tag.
            final String LOG_TAG = this.LOG_TAG + ":RetryDialog - OnClickListener";
            builder.setPositiveButton(eulaUtil.getText(activity, R.string.retry), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    FDL.d(LOG_TAG, "onClick ");
                    // Cleared before leaving the dialog, so the marker does not block dialogs
                    // shown from the sign-in screen.
                    m_OpenDialog = null;
                    appActivityUtil.showSignInUI(activity);
                }
            });
            builder.setNegativeButton(eulaUtil.getText(activity, R.string.close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    FDL.d(LOG_TAG, "onClick ");
                    m_OpenDialog = null;
                    activity.finish();
                }
            });
            builder.setMessage(eulaUtil.getText(activity, R.string.error_401_incorrect_cred_text));
            builder.setCancelable(false);
            m_OpenDialog = builder.create();
            m_OpenDialog.setOnKeyListener(new DialogKeyListener());
            showDialog(activity,m_OpenDialog);
        }
    }

    /**
     * Only codes 400, 406, 424, 428 and 503 show anything; any other code returns without a
     * dialog. In each case OK is the negative button and finishes the activity. A non-null
     * deviceLink adds a positive button that opens the link and then finishes. Example: 424 with a
     * link shows "manage devices" plus OK. For 428, a non-null link is also put into the message
     * text through the parameterised string.
     */
    public void displayErrorDialog(final Activity activity, int error_code, String deviceLink) {
        switch (error_code) {
            case 400:
                displayAGFDialog(activity, 400, eulaUtil.getString(activity, R.string.error_400_text), deviceLink != null ? R.string.multi_dev_remove_device_button : NULL_RESOURCE_ID, deviceLink, R.string.ok, null);
                break;
            case 406:
                displayAGFDialog(activity, 406, eulaUtil.getString(activity, R.string.multi_dev_error_406_text), deviceLink != null ? R.string.multi_dev_remove_device_button : NULL_RESOURCE_ID, deviceLink, R.string.ok, null);
                break;
            case 424:
                displayAGFDialog(activity, 424, eulaUtil.getString(activity, R.string.multi_dev_error_424_text), deviceLink != null ? R.string.multi_dev_manage_devices_button : NULL_RESOURCE_ID, deviceLink, R.string.ok, null);
                break;
            case 428: {
                String message = deviceLink == null ? eulaUtil.getString(activity, R.string.multi_dev_error_428_text) : eulaUtil.getString(activity, R.string.multi_dev_error_428_text_param, deviceLink);

                displayAGFDialog(activity, 428, message, deviceLink != null ? R.string.multi_dev_add_device_button : NULL_RESOURCE_ID, deviceLink, R.string.ok, null);
                break;
            }
            case 503:
                displayAGFDialog(activity, 503, eulaUtil.getString(activity, R.string.server_unreachable), deviceLink != null ? R.string.multi_dev_remove_device_button : NULL_RESOURCE_ID, deviceLink, R.string.ok, null);
                break;
        }
    }

    /**
     * Uses code 200, the success path of displayAGFDialog. OK is the positive button and has no
     * link. The "manage devices" negative button appears only when deviceLink is non-null; it
     * launches the EULA, opens the link and finishes the activity.
     */
    public void displayMultiDeviceDialog(Activity activity, String deviceName, String deviceLink) {
        FDL.d(LOG_TAG, "displayMultiDeviceDialog - deviceLink: " + deviceLink);
        StringBuilder message = new StringBuilder();
        message.append(eulaUtil.getString(activity, R.string.multi_dev_ok_text1, deviceName));
        displayAGFDialog(activity, 200, message.toString(), R.string.ok, null, deviceLink != null ? R.string.multi_dev_manage_devices_button : NULL_RESOURCE_ID, deviceLink);
    }

    /**
     * Shared builder for the status-code dialogs. A button is added only when its resource id
     * differs from NULL_RESOURCE_ID, so with both ids equal to it the dialog has no buttons.
     * positiveLink and negativeLink are opened only when non-null.
     */
    private void displayAGFDialog(final Activity activity, final int error_code, final String message_text, final int multipleButtonResourceId, final String positiveLink,
                                  final int singleButtonResourceId, final String negativeLink) {

        FDL.d(LOG_TAG, DISPLAY_AGF_DIALOG);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.DialogStyle));

        if (multipleButtonResourceId != NULL_RESOURCE_ID) {
            builder.setPositiveButton(eulaUtil.getText(activity, multipleButtonResourceId), new DialogInterface.OnClickListener() {
                private final String LOG_TAG = DialogUtil.this.LOG_TAG + ":AGFDialog - left not null";

                public void onClick(DialogInterface dialog, int id) {
                    FDL.d(LOG_TAG, "onClick " + id);
                    m_OpenDialog = null;

                    FDL.d(LOG_TAG, POSITIVE_LINK + positiveLink);
                    if (positiveLink != null) {
                        NavigationUtil.getInstance().handleActionView(activity, Uri.parse(positiveLink));
                    }
                    // Code 200 is the multi-device success case. The positive button sends a
                    // broadcast that re-checks app settings and UI state, run through
                    // handleServiceRunnable, and leaves the activity open. Every other code
                    // finishes the activity after the optional link.
                    if (error_code == 200) {
                        final Intent intent = new Intent("com.torvetia.intent.CHECK_APP_SETTING_AND_UI_HANDLING");
                        // force_status_update is false, so this check asks the receiver for no
                        // forced status refresh.
                        intent.putExtra("force_status_update", false);

                        appActivityUtil.handleServiceRunnable(activity, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    FDL.d(LOG_TAG, "onStart");
                                    activity.sendBroadcast(intent);
                                } catch (Exception e) {
                                    FDL.e(LOG_TAG, "Exception", e);
                                }

                                FDL.d(LOG_TAG, "onStop");
                            }
                        });
                    } else {
                        activity.finish();
                    }
                }
            });
        }
        if (singleButtonResourceId != NULL_RESOURCE_ID) {
            builder.setNegativeButton(eulaUtil.getText(activity, singleButtonResourceId), new DialogInterface.OnClickListener() {
                private final String LOG_TAG = DialogUtil.this.LOG_TAG + ":AGFDialog - right not null";

                public void onClick(DialogInterface dialog, int id) {
                    FDL.d(LOG_TAG, "onClick " + id);
                    m_OpenDialog = null;

                    FDL.d(LOG_TAG, NEGATIVE_LINK + negativeLink);
                    // On the 200 path the EULA is launched before the link is opened and the
                    // activity is finished, so that order decides which screen starts first.
                    if (error_code == 200) {
                        appActivityUtil.launchEula(activity, null, LOG_TAG);
                    }

                    if (negativeLink != null) {
                        NavigationUtil.getInstance().handleActionView(activity, Uri.parse(negativeLink));
                    }
                    activity.finish();
                }
            });
        }
        builder.setMessage(message_text);
        builder.setCancelable(false);

        m_OpenDialog = builder.create();
        m_OpenDialog.setOnKeyListener(new DialogKeyListener());
        showDialog(activity,m_OpenDialog);
    }

    public Dialog displayEulaAlert(final EulaActivity eulaActivity, final Eula selectedEula, final EulaUtil.EULA_ALERT_TYPE type, final String errorCode, final View blankView,final WebView eulaView, final String eulaUrl) {
        FDL.d(LOG_TAG, DISPLAY_EULA_ALERT);
        // When EulaActivity is not in the foreground, nothing is built or shown and null is
        // returned. Callers must handle a null dialog.
        boolean isBackground = !NielsenMobileApp.getInstance().isForeground(EulaActivity.class);

        if (isBackground) {
            FDL.d(LOG_TAG, IS_BACKGROUND_ + isBackground);
            return null;
        }

        int mMessageId;
        // HTTP_ERROR, SSL_ERROR and any other type fall to the default generic_error message, the
        // same text as RECOVERABLE_ERROR_GENERIC.
        switch (type) {
            case UPDATE:
                mMessageId = R.string.eula_update_alert_msg;
                break;
            case RECOVERABLE_ERROR_NO_CONNECTION:
                mMessageId = R.string.no_data_connection;
                break;
            case RECOVERABLE_ERROR_GENERIC:
                mMessageId = R.string.generic_error;
                break;
            default:
                mMessageId = R.string.generic_error;
        }

        final int messageId = mMessageId;

        // A locale taken from the selected EULA's language renders OK and the message in that
        // EULA's language. With no EULA selected, the default string resources are used.
        Locale locale = (selectedEula != null ? new Locale(selectedEula.getLanguage()) : null);
        LocaleUtils localeUtils = LocaleUtils.getInstance();
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(eulaActivity, R.style.DialogStyle));
        builder.setPositiveButton(locale != null ? localeUtils.getLocaleStringResource(eulaActivity, locale, R.string.ok) : eulaActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                        FDL.d(LOG_TAG, "onClick " + eulaUrl);
                        // For the four error types, OK shows the blank placeholder, hides the web
                        // view and reloads the EULA. It loads eulaUrl, or the selected EULA's link
                        // when eulaUrl is null. That path calls selectedEula.getLink(), so
                        // selectedEula must be non-null whenever eulaUrl is null and eulaView is
                        // set.
                        if (eulaView != null && (type == EulaUtil.EULA_ALERT_TYPE.RECOVERABLE_ERROR_NO_CONNECTION || type == EulaUtil.EULA_ALERT_TYPE.RECOVERABLE_ERROR_GENERIC
                                || type == EulaUtil.EULA_ALERT_TYPE.HTTP_ERROR || type == EulaUtil.EULA_ALERT_TYPE.SSL_ERROR)) {
                            blankView.setVisibility(View.VISIBLE);
                            eulaView.setVisibility(View.GONE);
                            eulaActivity.loadIfNeeded(eulaUrl == null ? selectedEula.getLink() : eulaUrl);
                        }

                        // The messageId given here matches the key recorded by showDialog, so this
                        // removes the tracker entry and nulls m_OpenDialog before the dialog
                        // closes.
                        dismiss(messageId);
                        dialog.dismiss();
                    }
                }
        );

        if (locale != null) {
            // errorCode is appended straight after the message with no separator. A null errorCode
            // appends the text "null" through Java string concatenation.
            builder.setMessage(localeUtils.getLocaleStringResource(eulaActivity, locale, messageId) + errorCode);
        } else {
            builder.setMessage(eulaUtil.getString(eulaActivity, messageId) + errorCode);
        }
        builder.setCancelable(false);

        m_OpenDialog = builder.create();

        showDialog(eulaActivity,m_OpenDialog,messageId);
        return m_OpenDialog;
    }

    /**
     * Displays a dialog with a list of the licensable languages.
     *
     * @param eulaActivity    The current {@link EulaActivity}.
     * @param selectedEula    The currently selected EULA.
     * @param eulas The entire list of EULAs available.
     */
    public void displayEulaLanguageDialog(final EulaActivity eulaActivity, final Eula selectedEula, final List<Eula> eulas) {
        FDL.d(LOG_TAG, DISPLAY_EULA_LANGUAGE_DIALOG);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(eulaActivity, R.style.DialogStyle));
        final EulaLanguagesAdapter adapter = new EulaLanguagesAdapter(eulaActivity, R.layout.eula_language_list_item, eulas);
        // selectedEula must be non-null, because its language is read here without a check and
        // again for the Cancel label's locale.
        final String selectedLanguage = selectedEula.getLanguage();

        int index = -1;

        if (!TextUtils.isEmpty(selectedLanguage)) {
            // Linear scan for the row matching the current language. If several rows match, the
            // last one wins. With no match or an empty language, index stays -1 and no row is
            // preselected.
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItem(i).getLanguage().equals(selectedLanguage)) {
                    index = i;
                }
            }
        }

        builder.setSingleChoiceItems(adapter, index, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Picking a row applies that EULA's language through the activity, then untracks
                // the picker and closes it. The activity's own state changes before the dialog
                // goes away.
                Eula list = adapter.getItem(item);
                eulaActivity.updateEulaLanguage(list, true, false);
                dismiss(EULA_LANGUAGE_DIALOG_ID);
                dialog.dismiss();
            }
        });
        Locale locale = new Locale(selectedEula.getLanguage());
        // The Cancel label is rendered in the currently selected EULA's language rather than the
        // device language.
        builder.setNegativeButton(LocaleUtils.getInstance().getLocaleStringResource(eulaActivity, locale, R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dismiss(EULA_LANGUAGE_DIALOG_ID);
                dialog.dismiss();
            }
        });

        builder.setCancelable(false);
        m_OpenDialog = builder.create();
        showDialog(eulaActivity,m_OpenDialog,EULA_LANGUAGE_DIALOG_ID);
    }

    public void displayMultiDialog(final Activity activity, int message_id, int pos_text, final int pos_type, int neg_text, final int neg_type) {
        // Default overload: uses the FILE_OPS broadcast action, while displayMultiDialogAppHandler
        // uses the TYPE action. Both build the same dialog.
        displayMultiDialog(activity, message_id, pos_text, pos_type, neg_text, neg_type, "com.torvetia.intent.FILE_OPS");
    }

    public void displayMultiDialogAppHandler(final Activity activity, int message_id, int pos_text, final int pos_type, int neg_text, final int neg_type) {
        displayMultiDialog(activity, message_id, pos_text, pos_type, neg_text, neg_type, "com.torvetia.intent.TYPE");
    }

    /**
     * Both buttons broadcast the same action and differ only in the integer "type" extra, pos_type
     * or neg_type, so the receiver decides what to do from that value. Neither button finishes the
     * activity. The AlertDialog closes itself after the click.
     */
    public void displayMultiDialog(final Activity activity, int message_id, int pos_text, final int pos_type, int neg_text, final int neg_type, final String action) {
        FDL.d(LOG_TAG, DISPLAY_MULTI_DIALOG);
        final String LOG_TAG = this.LOG_TAG + ":MultiDialog";
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity,
                R.style.DialogStyle));

        builder.setPositiveButton(eulaUtil.getText(activity,
                pos_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                FDL.d(LOG_TAG,
                        "onClick "
                                + id);
                m_OpenDialog = null;
                Intent intent = new Intent(action);
                intent.putExtra("type", pos_type);
                activity.sendBroadcast(intent);
            }
        });

        builder.setNegativeButton(eulaUtil.getText(activity,
                neg_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                FDL.d(LOG_TAG,
                        "onClick "
                                + id);
                m_OpenDialog = null;
                Intent intent = new Intent(action);
                intent.putExtra("type", neg_type);
                activity.sendBroadcast(intent);
            }
        });
        builder.setMessage(eulaUtil.getText(activity,
                message_id));
        builder.setCancelable(false);
        m_OpenDialog = builder.create();
        m_OpenDialog.setOnKeyListener(new DialogKeyListener());
        showDialog(activity,m_OpenDialog);
    }

    /**
     * Same Retry/Close pair as displayRetryDialog, but with the EULA-download failure message, and
     * m_AttemptsCounter is neither read nor changed.
     */
    public void displayRetryDialogFromDownloadFailure(final Activity activity) {

        FDL.d(LOG_TAG, "displayRetryDialogFromDownloadFailure");
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity,
                R.style.DialogStyle));

        final String LOG_TAG = this.LOG_TAG + ":RetryDialogFromDownloadFailure - OnClickListener";
        builder.setPositiveButton(eulaUtil.getText(activity,
                R.string.retry), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                FDL.d(LOG_TAG, "onClick " + id);
                m_OpenDialog = null;
                appActivityUtil.showSignInUI(activity);
            }
        });
        builder.setNegativeButton(eulaUtil.getText(activity,
                R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                FDL.d(LOG_TAG, "onClick " + id);
                m_OpenDialog = null;
                FDL.d(LOG_TAG,
                        "User cancelled the credentials dialog");
                activity.finish();
            }
        });
        builder.setMessage(eulaUtil.getText(activity,
                R.string.unable_to_download_eula));
        builder.setCancelable(false);
        m_OpenDialog = builder.create();
        m_OpenDialog.setOnKeyListener(new DialogKeyListener());
        showDialog(activity, m_OpenDialog);
    }

/////////////////////////////////////////Android Specific Dialogs///////////////////////////////////////////////////////

    public void displayDialog(Activity activity, int messageId, final MeterAppMessageType type) {
        // Convenience form: OK button, and the message type's integer value goes out as the
        // broadcast "type" extra.
        displayAlertDialog(activity, messageId, type.getValue(),R.string.ok);
    }

    /**
     * Shown through display(), which first closes any tracked dialog, so at most one dialog from
     * this path is stored at a time. Tapping the button removes the tracker entry, broadcasts the
     * TYPE action with typeValue, and when the host is a NielsenMobileMeterActivity also returns
     * it to the main UI.
     */
    public void displayAlertDialog(final Activity activity, final int messageId, final int typeValue,int strId) {

        FDL.d(LOG_TAG, "displayAlertDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity,
                R.style.DialogStyle));

        builder.setPositiveButton(eulaUtil.getString(activity,strId), new DialogInterface.OnClickListener() {
            private final String LOG_TAG = DialogUtil.this.LOG_TAG + ":AlertDialog";

            public void onClick(DialogInterface dialog, int id) {
                FDL.d(LOG_TAG,
                        "onClick " + id);
                dismiss(messageId);
                Intent intent = new Intent("com.torvetia.intent.TYPE");
                intent.putExtra("type", typeValue);
                activity.sendBroadcast(intent);
                if(activity instanceof NielsenMobileMeterActivity){
                    appActivityUtil.showMainUI(activity);
                }
            }
        });

        builder.setMessage(eulaUtil.getString(activity,
                messageId));
        builder.setCancelable(false);
        display(activity, builder, messageId);
    }

    @TargetApi(21)
    public void displayPermissionsDialog(final Activity activity, final int message, final NielsenMobileApp.DialogType typeValue,int strId) {

        // A request is dropped silently while any dialog is tracked. The button handler here
        // clears m_OpenDialog; until then it stays set unless dismissOpenDialog, dismiss or another
        // display method replaces it.
        if (m_OpenDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity,
                    R.style.DialogStyle));

            builder.setPositiveButton(eulaUtil.getText(activity,strId), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    m_OpenDialog = null;
                    // TURN_PERMISSIONS_ON and TURN_NOTIFICATION_LISTENER_SERVICE_ON both open
                    // PermissionsActivity. TURN_APP_USAGE_ON opens the system usage-access
                    // settings. Any other type only closes the dialog.
                    switch (typeValue){
                        case TURN_APP_USAGE_ON:
                            launchAppUsageSettings(activity);
                            break;
                        case TURN_PERMISSIONS_ON:
                            launchPermissionsActivity(activity);
                            break;
                        case TURN_NOTIFICATION_LISTENER_SERVICE_ON:
                            launchPermissionsActivity(activity);
                            break;
                        default:
                            break;
                    }
                }
            });

            builder.setMessage(eulaUtil.getText(activity,message));
            builder.setCancelable(false);
            // For a finishing activity, no dialog is created and the marker stays null. This
            // dialog is shown directly, with no DialogTracker entry and no DialogKeyListener,
            // unlike the other tracked dialogs.
            if(!activity.isFinishing()){
                m_OpenDialog = builder.create();
                m_OpenDialog.show();
            }
        }
    }

    /**
     * Both stored permission flags are cleared before launch. The incoming intent's data URI is
     * forwarded. The result arrives under the splash's TURN_PERMISSIONS_ON_ACTIVITY_CODE.
     */
    public void launchPermissionsActivity(Activity activity){
        MeterSdkParams.getInstance().putBoolPref(activity, "app_usage_permission", false);
        MeterSdkParams.getInstance().putBoolPref(activity, "notifications_access_permission", false);
        Intent intent = new Intent(activity,
                PermissionsActivity.class);

        // The data URI of the current activity's intent is forwarded only when that intent exists.
        if (activity.getIntent() != null) {
            intent.setData(activity.getIntent().getData());
        }
        activity.startActivityForResult(intent, NielsenMobileMeter.TURN_PERMISSIONS_ON_ACTIVITY_CODE);
    }

    @TargetApi(21)
    public void launchAppUsageSettings(Activity activity){
        // Starts the usage-access settings screen from a prebuilt intent held by SettingsUtil. It
        // is started without a request code, so no result comes back to this class.
        activity.startActivity(settingsUtil.USAGE_ACCESS_SETTINGS_INTENT);
    }

///////////////////////////////////////////Simple Dialogs ///////////////////////////////////////////////////////

    private void setBackgroundDim(final Dialog dialog, float amount){
        // The window can be null before the dialog is attached, in which case the dim is skipped.
        // dimAmount runs from 0.0 (no dimming) to 1.0 (full black). The callers here pass 0.3.
        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.dimAmount = amount;
            dialog.getWindow().setAttributes(lp);
        }
    }

    /**
     * Only builds the dialog. It is not shown and not stored in m_OpenDialog, and cancelable is
     * left at the builder default, unlike the other builders here. A null listener leaves a button
     * that only closes the dialog.
     */
    public AlertDialog displaySimpleDialog(final Activity activity, final int messageId, final DialogInterface.OnClickListener onClickListener){

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity,				R.style.DialogStyle));

        builder.setPositiveButton(eulaUtil.getString(activity,R.string.ok), onClickListener);

        builder.setMessage(eulaUtil.getString(activity,		messageId));

        return builder.create();
    }

    /**
     * Creates a simple dialog with a single button.
     *
     * If user click the button the dialog will dismissed and called to onComplete.
     *
     * @param buttonTextResId Resource ID to text message which will be displayed on the button.
     * @param messageId  Resource ID to the message text.
     * @param onComplete callback for result
     * @return the created dialog
     */
    public Dialog createSimpleDialog(final Context context, final int buttonTextResId, final int messageId, final DialogAction onComplete){
        return createSimpleDialog(context, eulaUtil.getText(context,buttonTextResId), eulaUtil.getText(context,messageId), onComplete);
    }

    /**
     * Creates a simple dialog with a single button.
     *
     * If user click the button the dialog will dismissed and called to onComplete.
     *
     * @param message  CharSequence which will be displayed content message.
     * @param onComplete callback for result
     * @return the created dialog
     */
    public Dialog createSimpleDialog(final Context context, final CharSequence buttonText, final CharSequence message, final DialogAction onComplete){
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogStyle));
        builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The callback runs before the dialog is dismissed. m_OpenDialog is then nulled
                // even though this factory never stores the dialog there, so a click also releases
                // whatever dialog is tracked at that moment.
                if(onComplete != null) {
                    onComplete.executeAction();
                }
                dialog.dismiss();
                m_OpenDialog = null;
            }
        });
        builder.setMessage(message);
        builder.setCancelable(false);
        return builder.create();
    }


    /**
     * Creates a simple dialog with OK and Cancel buttons.
     *
     * If user click the OK button the dialog will dismissed and onPositive executed if not null.
     * If user click the Cancel button the dialog will dismissed and onNegative executed if not null.
     *
     * @param posButtonTextResId Resource ID to text message which will be displayed on the positive button. Put -1 if the parameter is not needed and will be ignored
     * @param negButtonTextResId Resource ID to text message which will be displayed on the negative button. Put -1 if the parameter is not needed and will be ignored
     * @param messageId  Resource ID to the message text.
     * @param onPositive callback for OK button
     * @param onNegative callback for Cancel button
     * @return the created dialog
     */
    public Dialog createTwoButtonsDialog(final Context context, final int posButtonTextResId, final int negButtonTextResId, final int messageId, final DialogAction onPositive, final DialogAction onNegative){
        // A resource id of -1 becomes a null label, and the String overload then leaves that
        // button off. The message resource is always resolved. Example: (R.string.ok, -1, msg)
        // gives a dialog with only a positive button.
        return createTwoButtonsDialog(context, (posButtonTextResId!=-1) ? eulaUtil.getText(context,posButtonTextResId) : null, (negButtonTextResId!=-1) ? eulaUtil.getText(context,negButtonTextResId) : null, eulaUtil.getText(context, messageId), onPositive, onNegative);
    }

    /**
     * Creates a simple dialog with OK and Cancel buttons.
     *
     * If user click the OK button the dialog will dismissed and onPositive executed if not null.
     * If user click the Cancel button the dialog will dismissed and onNegative executed if not null.
     *
     * @param posButtonText CharSequence which will be displayed on the positive button. Put null if the parameter is not needed and will be ignored
     * @param negButtonText CharSequence which will be displayed on the negative button. Put null if the parameter is not needed and will be ignored
     * @param message  CharSequence which will be displayed content message.
     * @param onPositive callback for OK button
     * @param onNegative callback for Cancel button
     * @return the created dialog
     */
    public Dialog createTwoButtonsDialog(final Context context, final CharSequence posButtonText, final CharSequence negButtonText, final CharSequence message, final DialogAction onPositive, final DialogAction onNegative){
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogStyle));
        if (posButtonText != null) {
            // Each button runs its callback when set, then dismisses and clears the marker. With
            // both labels null the dialog has no buttons and, being non-cancelable, has no
            // built-in way to close.
            builder.setPositiveButton(posButtonText, (dialog, which) -> {
                if (onPositive != null) {
                    onPositive.executeAction();
                }
                dialog.dismiss();
                m_OpenDialog = null;
            });
        }
        if (negButtonText != null) {
            builder.setNegativeButton(negButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (onNegative != null) {
                        onNegative.executeAction();
                    }
                    dialog.dismiss();
                    m_OpenDialog = null;
                }
            });
        }
        builder.setMessage(message);
        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * Callback run on a button click, before the dialog is dismissed.
     */
    public interface DialogAction{
        void executeAction();
    }

    /**
     * Called after the privacy dialog's close button dismisses it. Other ways of closing the
     * dialog do not call it.
     */
    public interface onPrivacyDialogClosedListener{
        void onPrivacyDialogClosed();
    }

    private void downloadDefaultPrivacyPolicy(Context context) {
        // The default policy is fetched only when a connection is available. Offline calls do
        // nothing and are not retried here.
        if (networkUtil.isConnectionAvailable(context)) {
            privacyPolicyUtil.getDefaultPrivacyPolicy(context);
        }
    }

    /**
     * Displays the privacy policy dialog as a web view.
     *
     * @param activity
     * @param onPrivacyDialogClosedListener - notified when the dialog is closed, may be null
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void displayPrivacyDialog(final Activity activity, final onPrivacyDialogClosedListener onPrivacyDialogClosedListener) {
        FDL.d(LOG_TAG, DISPLAY_PRIVACY_DIALOG);
        // Uses the full app theme rather than the dialog style, so the policy fills the window
        // instead of appearing as a small alert.
        final Dialog privacyDialog = new Dialog(activity, R.style.AppTheme);


        View rootView = View.inflate(activity, R.layout.privacy_dialog, null);
        privacyDialog.setContentView(rootView);

        final TextView dialogTitle = (TextView) rootView.findViewById(R.id.title);
        dialogTitle.setText(eulaUtil.getString(activity, R.string.nielsen_mobile_panel));

        final String odmBu =
                MeterSdkParams.getInstance().getStringPref(activity, "x-odm-business-unit", MeterSdk.getBusinessUnit(activity));
        odmBu.compareToIgnoreCase("NPM");

        // Same close_button view as the Button looked up below. Its text and the title are first
        // set from default resources, then overwritten with the locale-specific strings further
        // down.
        TextView closeButtonTxtButton = (TextView) rootView.findViewById(R.id.close_button);
        closeButtonTxtButton.setText(eulaUtil.getString(activity, R.string.close));

        setBackgroundDim(privacyDialog, 0.3f);

        final Button closeButton = (Button) rootView.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            private final String LOG_TAG = DialogUtil.this.LOG_TAG + ":PrivacyDialog";

            @Override
            public void onClick(View v) {
                FDL.d(LOG_TAG, "onClick ");
                privacyDialog.dismiss();
                m_OpenDialog = null;
                // notify the caller that the dialog was closed
                if (onPrivacyDialogClosedListener != null) {
                    onPrivacyDialogClosedListener.onPrivacyDialogClosed();
                }
            }
        });

        final TextView txtTitle = (TextView) rootView.findViewById(R.id.title);
        // One locale drives the title, the close label, the action bar choice and which bundled
        // policy HTML is read, so all of them match.
        final Locale loc = eulaUtil.getLocale(activity, false);
        txtTitle.setText(localeUtils.getLocaleStringResource(activity, loc, R.string.nielsen_mobile_panel));
        closeButton.setText(localeUtils.getLocaleStringResource(activity, loc, R.string.close));

        UIFeatures.getInstance().getInstance(activity).requestFocus(closeButton);

        View actionBar = rootView.findViewById(R.id.actionBar);

        View itamActionBar = rootView.findViewById(R.id.itamActionBar);

        // The locale's country picks exactly one of the two action bars to show and hides the
        // other.
        if(localeUtils.isITAM(loc.getCountry())){
            actionBar.setVisibility(View.GONE);
            itamActionBar.setVisibility(View.VISIBLE);
        }else{
            actionBar.setVisibility(View.VISIBLE);
            itamActionBar.setVisibility(View.GONE);
        }

        final WebView html = (WebView) rootView.findViewById(R.id.message);
        // JavaScript stays on for the policy page. Link taps go to WebViewUtil. A result of -1
        // means it did not handle the URL, so the default WebViewClient decides. Any other value
        // consumes the tap. An exception is reported to Crashlytics and returns false, which lets
        // the WebView load the URL itself.
        html.getSettings().setJavaScriptEnabled(true);
        html.setWebViewClient(new WebViewClient() {
            private final String TAG = "NMS:DialogUtil::WebView";

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean res;
                try {
                    if (WebViewUtil.getInstance().shouldOverrideUrlLoading(activity, view, TAG, url) == -1) {
                        res = super.shouldOverrideUrlLoading(view, url);
                        FDL.d(TAG, "shouldOverrideUrlLoading - result: " + res);
                    } else {
                        res = true;
                    }
                } catch (Exception e) {
                    CrashlyticsUtil.getInstance().e(LOG_TAG, "Exception", e);
                    res = false;
                }

                return res;
            }
        });
        // File and content access let the policy load from the stored file path and from
        // asset-based HTML with its relative resources.
        html.getSettings().setAllowFileAccess(true);
        html.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        html.getSettings().setAllowContentAccess(true); //for support content:// urls
        html.getSettings().setAllowFileAccessFromFileURLs(true); //for support file:// urls


        // Decides which policy appears. When validatePanelist returns true, the generic bundled
        // policy is shown. Otherwise the saved downloaded policy is used if isLastUpdatedPrivacy
        // approves it; if not, the locale's bundled HTML is shown and the default policy download
        // starts for next time.
        boolean validate = plvUtil.validatePanelist(activity, LOG_TAG);

        if (!validate) {
            if (isLastUpdatedPrivacy(activity)) {
                html.loadUrl(MeterSdkParams.getInstance().getStringPref(activity, "privacy.policy.path"));
            } else {
                html.loadDataWithBaseURL(ASSETS_BASE_URL, privacyUtil.readPrivacyHtml(activity, loc), "text/html", "UTF-8", null);
                downloadDefaultPrivacyPolicy(activity);
            }
        } else {

            html.loadDataWithBaseURL(ASSETS_BASE_URL, privacyUtil.readGenericPrivacyHtml(activity), "text/html", "UTF-8", null);
        }

        // Not stored in m_OpenDialog, so dismissOpenDialog does not close it, although its close
        // button still nulls the marker.
        showDialog(activity,privacyDialog);
    }

    public Boolean isLastUpdatedPrivacy(Context context) {

        // The stored "privacy.policy.lang" value is compared with the current locale's country
        // code, not its language code.
        String privacy_policy_country = MeterSdkParams.getInstance().getStringPref(context, "privacy.policy.lang");

        // Returns true only when three things hold: that stored value equals the country, a policy
        // version is stored, and checkLangFromLocalPP accepts the file at the stored path. Any
        // missing value gives false, and the boxed result is never null.
        if (privacy_policy_country != null && privacy_policy_country.equals(eulaUtil.getLocale(context, false).getCountry())
                && MeterSdkParams.getInstance().getStringPref(context, "privacy.policy.version") != null) {

            if(privacyPolicyUtil.checkLangFromLocalPP(context,MeterSdkParams.getInstance().getStringPref(context, "privacy.policy.path"))){
                return true;
            }
        }
        return false;
    }


    /**
     * Closes any tracked dialog first, then creates, stores and shows the new one with its tracker
     * key. Closing after the assignment would dismiss the new dialog instead of the old one.
     */
    public void display(Activity activity, final AlertDialog.Builder builderParams, int messageKey){
        dismissOpenDialog(LOG_TAG);
        m_OpenDialog = builderParams.create();
        m_OpenDialog.setOnKeyListener(new DialogKeyListener());
        showDialog(activity,m_OpenDialog,messageKey);
    }

    /**
     * Removes the tracker entry and clears the marker but does not close any dialog. Callers also
     * dismiss the DialogInterface themselves, as the EULA and alert handlers do.
     */
    public void dismiss(final int messageKey){
            dialogTracker.dismiss(messageKey);
            m_OpenDialog = null;
    }

    public void hideKeyboardAndSetFocus(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        View focusView = activity.getCurrentFocus();

        // With nothing focused, a new unattached View supplies the window token, so the hide call
        // still receives a view.
        if (focusView == null)
            focusView = new View(activity);

        inputManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
    }

        /**
         * First step of the review flow. YES opens the review-writing dialog and NO opens the
         * response dialog, each before this one is dismissed. Close and "Ask me later" only
         * dismiss. Every choice logs an analytics event with its label first.
         */
        public void appReviewRatting(final Activity activity) {
        final Dialog appReviewRattingDialog = new Dialog(activity, R.style.MaterialAlertDialog_rounded);
        View rootView = View.inflate(activity, R.layout.app_review_dialog, null);
        appReviewRattingDialog.setContentView(rootView);
        appReviewRattingDialog.setCancelable(false);

        setBackgroundDim(appReviewRattingDialog, 0.3f);

        final ImageView imgClose = (ImageView) rootView.findViewById(R.id.imgClose);
        final LinearLayout linearPositiveButton = (LinearLayout) rootView.findViewById(R.id.linearPositiveButton);
        final LinearLayout linearNegativeButton = (LinearLayout) rootView.findViewById(R.id.linearNegativeButton);
        final TextView txtAskMeLater = (TextView) rootView.findViewById(R.id.txt_ask_me_later);

        imgClose.setOnClickListener(v ->  {
            FDL.d(LOG_TAG, "Dialog Enjoying the app? User Selection - Closed");
            setFirebaseEvent(activity, "Close");
            appReviewRattingDialog.dismiss();
        });

        linearPositiveButton.setOnClickListener(v ->  {
            FDL.d(LOG_TAG, "Dialog Enjoying the app? User Selection - yes");
            setFirebaseEvent(activity, "YES");
            DialogUtil.getInstance().appReviewWriting(activity);
            appReviewRattingDialog.dismiss();
        });

        linearNegativeButton.setOnClickListener(v ->  {
            FDL.d(LOG_TAG, "Dialog Enjoying the app? User Selection - no");
            setFirebaseEvent(activity, "NO");
            DialogUtil.getInstance().appReviewRespond(activity);
            appReviewRattingDialog.dismiss();
        });

        txtAskMeLater.setOnClickListener(v ->  {
            FDL.d(LOG_TAG, "Dialog Enjoying the app? User Selection - Ask me later");
            setFirebaseEvent(activity, "Ask Me Later");
            appReviewRattingDialog.dismiss();
        });

        // Returns true for every key, so all key events are consumed. Only back acts: it logs a
        // "Back" event and dismisses, standing in for the cancel that setCancelable(false) turns
        // off.
        appReviewRattingDialog.setOnKeyListener((dialog, keyCode, event) -> {

            if (keyCode == KeyEvent.KEYCODE_BACK) {
                setFirebaseEvent(activity, "Back");
                FDL.d(LOG_TAG, "Dialog Enjoying the app? User Selection - back press to close dialog");
                appReviewRattingDialog.dismiss();
            }
            return true;
        });

        // A transparent window background lets the rounded corners of the layout show, instead of
        // the default rectangular window frame.
        appReviewRattingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        showDialog(activity, appReviewRattingDialog);
    }


    public void appReviewWriting(final Activity activity) {
        final Dialog appReviewWritingDialog = new Dialog(activity, R.style.MaterialAlertDialog_rounded);
        View rootView = View.inflate(activity, R.layout.app_review_writing_dialog, null);
        appReviewWritingDialog.setContentView(rootView);
        appReviewWritingDialog.setCancelable(false);

        setBackgroundDim(appReviewWritingDialog, 0.3f);

        final ImageView imgClose = (ImageView) rootView.findViewById(R.id.imgClose);
        final LinearLayout linearPositiveButton = (LinearLayout) rootView.findViewById(R.id.linearPositiveButton);

        imgClose.setOnClickListener(v -> {
            FDL.d(LOG_TAG, "Dialog post review request - closed");
            setFirebaseEvent(activity, "Close Review");

            appReviewWritingDialog.dismiss();
        });

        /***********
         *
         * If "Write a review" button tapped (Post-Review request)
         *
         *************/
        linearPositiveButton.setOnClickListener(v -> {
            FDL.d(LOG_TAG, "Dialog post review request - clicked to writ review");
            setFirebaseEvent(activity, "Write a review");
            // Tries the store app's market URI first. If no activity handles it, the web listing
            // URL is opened instead. That second startActivity sits outside the try, so an
            // exception from it leaves this listener before the dismiss call.
            final String appPackageName = activity.getPackageName();
            String dialogMsg = "";
            try {
                dialogMsg = "market://details?id=" + appPackageName;
                FDL.d(LOG_TAG, "Dialog post review request - "+ dialogMsg);
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(dialogMsg)));
            } catch (android.content.ActivityNotFoundException anfe) {
                dialogMsg = "https://play.google.com/store/apps/details?id=" + appPackageName;
                FDL.d(LOG_TAG, "Dialog post review request - "+ dialogMsg);
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(dialogMsg)));
            }

            appReviewWritingDialog.dismiss();
        });

        appReviewWritingDialog.setOnKeyListener((dialog, keyCode, event) -> {

            if (keyCode == KeyEvent.KEYCODE_BACK) {
                setFirebaseEvent(activity, "Back");
                FDL.d(LOG_TAG, "Dialog post review request - back press to close dialog");
                appReviewWritingDialog.dismiss();
            }
            return true;
        });

        appReviewWritingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        showDialog(activity, appReviewWritingDialog);
    }

    public void appReviewRespond(final Activity activity) {
        final Dialog appReviewResponseDialog = new Dialog(activity, R.style.MaterialAlertDialog_rounded);
        View rootView = View.inflate(activity, R.layout.app_review_respond, null);
        appReviewResponseDialog.setContentView(rootView);
        appReviewResponseDialog.setCancelable(false);

        setBackgroundDim(appReviewResponseDialog, 0.3f);

        final TextView tvSubTitle = rootView.findViewById(R.id.dialog_sub_title);
        final ImageView imgClose = (ImageView) rootView.findViewById(R.id.imgClose);
        final TextView txtNoThanks = rootView.findViewById(R.id.txt_no_thanks);


        imgClose.setOnClickListener(v -> {
            FDL.d(LOG_TAG, "Dialog Thanks for responding - closed");
            setFirebaseEvent(activity, "Close");
            appReviewResponseDialog.dismiss();
        });

        // This subtitle comes from activity.getString, the system locale, unlike the other dialogs
        // that read strings through eulaUtil. The hard-coded span offsets must fit the translated
        // text. A range past its length makes setSpan throw.
        String dialogSubTitleString = activity.getString(R.string.dialog_sub_title_contact_us);

        Spannable spanTxt = new SpannableString(dialogSubTitleString);

        setSpanPositionForMultiLang();

        // Three spans cover the same range: underline, a click handler and blue text. Example for
        // English: offsets 7 to 17 mark ten characters. The ClickableSpan receives taps only
        // because of the LinkMovementMethod set below.
        spanTxt.setSpan(new UnderlineSpan(), spanStartPosition, spanEndPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                FDL.d(LOG_TAG, "Dialog Thanks for responding - clicked Contact Us");
                setFirebaseEvent(activity, "Contact Us");
                Intent intent = new Intent();
                // A tap on the link sends the feedback broadcast and then dismisses the dialog.
                // The receiver is expected to open the feedback screen.
                intent.setAction("com.torvetia.intent.SHOW_FEEBACK");
                activity.sendBroadcast(intent);
                appReviewResponseDialog.dismiss();
            }
        }, spanStartPosition, spanEndPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanTxt.setSpan(new ForegroundColorSpan(Color.BLUE), spanStartPosition, spanEndPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvSubTitle.setText(spanTxt, TextView.BufferType.SPANNABLE);
        tvSubTitle.setMovementMethod(LinkMovementMethod.getInstance());
        tvSubTitle.setHighlightColor(Color.BLUE);

        txtNoThanks.setOnClickListener(v -> {
            setFirebaseEvent(activity, "No Thanks");
            FDL.d(LOG_TAG, "Dialog Thanks for responding - clicked No Thanks");
            appReviewResponseDialog.dismiss();
        });

        appReviewResponseDialog.setOnKeyListener((dialog, keyCode, event) -> {

            if (keyCode == KeyEvent.KEYCODE_BACK) {
                setFirebaseEvent(activity, "Back");
                FDL.d(LOG_TAG, "Dialog Thanks for responding - back press to close dialog");
                appReviewResponseDialog.dismiss();
            }
            return true;
        });

        appReviewResponseDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        showDialog(activity, appReviewResponseDialog);
    }

    private void setSpanPositionForMultiLang(){
        try {
            // Picks the link range from the default locale's language code. Example: a German
            // device gives 6 to 18, twelve characters. Any unlisted language, and any exception,
            // falls back to the English range 7 to 17.
            String currentLanguage = Locale.getDefault().getLanguage();
            if (currentLanguage.contentEquals("en")) {
                spanStartPosition = 7;
                spanEndPosition = 17;
            } else if ((currentLanguage.contentEquals("de")) || (currentLanguage.contentEquals("de_DE"))) {
                spanStartPosition = 6;
                spanEndPosition = 18;
            } else if ((currentLanguage.contentEquals("es")) || (currentLanguage.contentEquals("es_US"))) {
                spanStartPosition = 10;
                spanEndPosition = 21;
            } else if ((currentLanguage.contentEquals("it")) || (currentLanguage.contentEquals("it_IT"))) {
                spanStartPosition = 11;
                spanEndPosition = 21;
            } else if ((currentLanguage.contentEquals("ja")) || (currentLanguage.contentEquals("ja-JP"))) {
                spanStartPosition = 16;
                spanEndPosition = 19;
            } else {
                spanStartPosition = 7;
                spanEndPosition = 17;
            }
        } catch (Exception e) {
            e.printStackTrace();
            spanStartPosition = 7;
            spanEndPosition = 17;
        }
    }

    private void setFirebaseEvent(Context context, String firebaseAction){
        // Each review-flow event is logged as UserActionOnReviewRating with the panelist id from a
        // fresh device-info lookup for a fixed package name, a timestamp, the stored country id
        // and the action label passed in.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        DeviceInfo di = DeviceInfoMeter.getInstance().retrieveDeviceInfo(context, "com.torvetia.companionapp", true);
        Bundle bundle = new Bundle();
        bundle.putString("PanelistID", di.getPanelistId());
        bundle.putString("TimeStamp", FDL.getTimestamp());
        bundle.putString("countryid", MeterSdkParams.getInstance().getStringPref(context, "countryid"));
        bundle.putString("Action", firebaseAction);
        firebaseAnalytics.logEvent("UserActionOnReviewRating", bundle);
    }
}
