/*
 * Shows an end-user agreement page in a WebView and collects the user's accept or refuse choice as
 * broadcasts restricted to this app's package. On each resume, loadEula reads the stored agreement
 * links and version, picks one agreement and hands it to updateEulaLanguage. updateEulaLanguage
 * builds the page URL, installs a fresh WebViewClient and loads the page behind a progress dialog.
 * The client's callbacks share the flags mEulaDownloadError and mCurrentEulaPageCompleted with
 * loadIfNeeded. On success, a worker thread waits for a service-ready preference, then reveals the
 * page, enables the buttons and broadcasts a shown status. HTTP errors go to a single delayed
 * error runnable through watchForError.
 */
package com.torvetia.odm.metersdkapplication;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torvetia.meter.MeterAppMessageType;
import com.torvetia.meter.MeterEventMessageType;
import com.torvetia.meter.MeterSdkWrapperIntents;
import com.torvetia.meter.eula.Eula;
import com.torvetia.meter.eula.EulaUtil;
import com.torvetia.meter.eula.EulaUtil.EULA_ALERT_TYPE;
import com.torvetia.meter.utilities.DialogTracker;
import com.torvetia.odm.R;
import com.torvetia.odm.metersdkapplication.app.NielsenMobileApp;
import com.torvetia.odm.metersdkapplication.error.DelayErrorRunnable;
import com.torvetia.odm.metersdkapplication.error.EulaError;
import com.torvetia.odm.utilities.DialogUtil;
import com.torvetia.odm.utilities.InternalError;
import com.torvetia.odm.utilities.MeterSdkWrapperStrings;
import com.torvetia.odm.utilities.WebViewUtil;

import java.util.List;
import java.util.Locale;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.net.ConnectionTracker;
import nielsen.metersdk.utilities.AndroidConstants;
import nielsen.metersdk.utilities.CommonStrings;
import nielsen.metersdk.utilities.CrashlyticsUtil;
import nielsen.metersdk.utilities.EulaNames;
import nielsen.metersdk.utilities.LocaleUtils;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.NetworkUtil;
import nielsen.metersdk.utilities.NielsenThreadFactory;

/**
 * This is class represents the EULA window, when user opens the application for the first time, or in case
 * of EULA update.
 */
public class EulaActivity extends Activity {

    /**
     * The LOG TAG of this class.
     */
    private final String LOG_TAG = "NMS:EulaActivity";

    /**
     * The selected EULA, default is null.
     */
    private Eula mSelectedEula = null;

    /**
     * A flag signals whether an EULA download error has been occurred.
     */
    public boolean mEulaDownloadError = false;

    /**
     * A flag signals whether EULA page completed to load successfully, false is default.
     */
    public boolean mCurrentEulaPageCompleted = false;

    /**
     * The {@link CrashlyticsUtil} instance.
     */
    private final CrashlyticsUtil crashlyticsUtil = CrashlyticsUtil.getInstance();

    /**
     * The {@link ConnectionTracker} instance.
     */
    private final ConnectionTracker connectionTracker = ConnectionTracker.getInstance();

    /**
     * The {@link CommonStrings} instance.
     */
    private final CommonStrings commonStrings = CommonStrings.getInstance();

    /**
     * The {@link AndroidConstants} instance.
     */
    private final AndroidConstants androidConstants = AndroidConstants.getInstance();

    /**
     * The {@link BroadcastReceiver} for the activity.
     */
    private final MeterSdkActivityReceiver meterSdkActivityReceiver = new MeterSdkActivityReceiver(this, LOG_TAG);

    /**
     * The {@link IntentFilter} for the activity.
     */
    private final IntentFilter intentFilter = meterSdkActivityReceiver.getIntentFilter();

    /**
     * The {@link MeterSdkWrapperStrings} instance.
     */
    private final MeterSdkWrapperStrings meterSdkWrapperStrings = MeterSdkWrapperStrings.getInstance();

    /**
     * The {@link MeterSdkWrapperIntents} instance.
     */
    private final MeterSdkWrapperIntents meterSdkWrapperIntents = MeterSdkWrapperIntents.getInstance();

    /**
     * The {@link LocaleUtils} instance.
     */
    private final LocaleUtils mLocaleUtils = LocaleUtils.getInstance();

    /**
     * The {@link DialogUtil} instance.
     */
    private final DialogUtil mDialogUtil = DialogUtil.getInstance();

    /**
     * The {@link MeterSdkParams} instance.
     */
    private final MeterSdkParams mParams = MeterSdkParams.getInstance();

    /**
     * The {@link EulaNames} instance.
     */
    private final EulaNames eulaNames = EulaNames.getInstance();

    /**
     * The {@link EulaUtil} instance.
     */
    private final EulaUtil mEulaUtil = EulaUtil.getInstance();

    /**
     * The {@link DelayErrorRunnable} holding all the information of a delayed EULA error.
     */
    private final DelayErrorRunnable awsErrorDelayRunnable = new DelayErrorRunnable();

    /**
     * Page title text that signals that the EULA service is unavailable.
     */
    private final String EULA_SERVICE_UNAVAILABLE_TEXT = "503 Service Unavailable";

    /**
     * Page title text that signals an error report page.
     */
    private final String EULA_ERROR_REPORT_TEXT = "Error report";

    /**
     * The string used for defining the second page used to specify the const value of "?secondPage=true".
     */
    private final String SECOND_PAGE = "?secondPage=true";

    /**
     * The EULA links or version error message text.
     */
    private final String EULA_LINKS_OR_VERSION_ERROR = "EULA links are not provided or EULA version is not set!";

    /**
     * The enabling Javascript message text.
     */
    private final String ENABLING_JAVASCRIPT = "updateEulaLanguage - multipage EULA, enabling javascript!";

    /**
     * The load EULA error message.
     */
    private final String LOAD_EULA_ERROR = "load EULA, onReceivedError: ";

    /**
     * The load EULA error code message.
     */
    private final String LOAD_EULA_ERROR_CODE = ", errorCode:";

    /**
     * The load EULA HTTP error message.
     */
    private final String LOAD_EULA_HTTP_ERROR = "load EULA, onPageFinished: HTTP Error!";

    /**
     * The load EULA error OK message.
     */
    private final String LOAD_EULA_OK = "load EULA, onPageFinished eulaURL: ";

    /**
     * The EULA alert was already shown message.
     */
    private final String EULA_ALERT_ALREADY_SHOWN = "Eula update alert was already shown";

    /**
     * The EULA language changed message.
     */
    private final String EULA_LANG_CHANGED = "EULA language changed: ";

    /**
     * The NOT_IN_FOREGROUND status message.
     */
    private final String NOT_IN_FOREGROUND = " is still false since app isForeground: false";

    /**
     * The load EULA message.
     */
    private final String LOAD_EULA = "loadEula - Eula: ";

    /**
     * The finished page url log message.
     */
    private final String LOAD_EULA_URL_WAS_NOT = "onPageFinished - url: ";

    /**
     * The log message for a finished page that is not handled.
     */
    private final String EULA_DOWNLOAD_ERROR = "onPageFinished - download error so not handling finished page";

    /**
     * The progress dialog already showing message.
     */
    private final String PROGRESS_DIALOG_ALREADY_SHOWING = "progress dialog already showing";

    /**
     * The progress dialog show message.
     */
    private final String PROGRESS_DIALOG_SHOW = "progress dialog show";

    /**
     * The progress dialog show existing message.
     */
    private final String PROGRESS_DIALOG_SHOW_EXISTING = "progress dialog show existing";

    /**
     * The progress dialog dismiss message.
     */
    private final String PROGRESS_DIALOG_DISMISS = "progress dialog dismiss";

    /**
     * The HTTP error log message.
     */
    private final String ON_RECEIVED_HTTP_ERROR = "onReceivedHttpError: ";

    /**
     * The SSL error log message.
     */
    private final String ON_RECEIVED_SSL_ERROR = "onReceivedSslError";

    /**
     * The AWS thread name.
     */
    private final String AWS_ERROR_DELAY_RUNNABLE = "NMS:EulaActivity:AwsErrorDelayRunnable";

    /**
     * The EULA update module {@link Dialog} instance.
     */
    private Dialog updateDialog = null;

    /**
     * A progress dialog shown to the user while the EULA is being loaded.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Builds the static parts of the screen and closes earlier screens; the agreement itself is
     * loaded later in onResume, not here. Everything runs inside one try block, so a failure part
     * way through is only reported and the activity stays open with whatever views were already
     * set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            FDL.d(LOG_TAG, "onCreate");
            // super.onCreate and setContentView must come before any findViewById, because every
            // view lookup below reads the custom agreement layout inflated here.
            super.onCreate(savedInstanceState);
            crashlyticsUtil.onCreate(this);
            setContentView(R.layout.custom_eula_dialog);

            TextView mTitle = (TextView) findViewById(R.id.title);
            String odmTitle;

            // Title and button captions go through mEulaUtil.getString rather than the plain
            // resource lookup, so their text comes from that utility's string source;
            // updateEulaLanguage sets them again with a three-argument overload once an agreement
            // is chosen.
            odmTitle = mEulaUtil.getString(EulaActivity.this, R.string.nielsen_mobile_panel);
            mTitle.setText(odmTitle);
            // Reads the business-unit preference and falls back to the value MeterSdk reports for
            // this context when the preference has no entry.
            String businessUnit = MeterSdkParams.getInstance().getStringPref(EulaActivity.this, "x-odm-business-unit", MeterSdk.getBusinessUnit(EulaActivity.this));
            businessUnit.compareToIgnoreCase("NPM");

            TextView mCancelButton = (TextView) findViewById(R.id.refuse_button);
            mCancelButton.setText(mEulaUtil.getString(EulaActivity.this, R.string.cancel));

            TextView mAcceptButton = (TextView) findViewById(R.id.accept_button);
            mAcceptButton.setText(mEulaUtil.getString(EulaActivity.this, R.string.accept));
            // Marks the progress runnables registered under these two screen tags as stopped, so
            // their progress handling no longer runs while the agreement is on screen.
            LoginProgressRunnable.setStopped("NMS:SignInActivity");
            LoginProgressRunnable.setStopped("NMS:DeviceListActivity");
            // Sends the quit broadcast naming ProgressActivity's class as its target; setPackage
            // limits delivery to receivers inside this app.
            final Intent intent = new Intent("com.torvetia.intent.QUIT");
            intent.putExtra("name", ProgressActivity.class.getName());
            intent.setPackage(getPackageName());
            EulaActivity.this.sendBroadcast(intent);
        } catch (Throwable t) {
            crashlyticsUtil.e(LOG_TAG, "Exception", t);
        }
    }

    /**
     * Registration happens before loadEula so that broadcasts sent by dialogs opened during
     * loading reach the receiver. onPause undoes it, which keeps the register and unregister calls
     * paired across every resume and pause. RECEIVER_NOT_EXPORTED means only broadcasts from this
     * app are delivered.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // loadEula runs on every resume, so the page is fetched again each time the user returns
        // to this screen, and mSelectedEula is chosen afresh.
        FDL.d(LOG_TAG, "onResume");
        // Register the receiver while the activity is in the foreground
        ContextCompat.registerReceiver(this, meterSdkActivityReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Show and update EULA in web view
        loadEula();

        // The service-ready preference is reset to false before the service is started. The
        // page-finished worker thread polls this preference and does not reveal the page until it
        // becomes true. When the service is already running, the preference is left as it is.
        if (!MeterSdk.isServiceRunning(this, "com.torvetia.odm.metersdkapplication.MainForegroundService")) {
            FDL.d(LOG_TAG, "startService - name: " + "com.torvetia.odm.metersdkapplication.MainForegroundService");
            MeterSdkParams.getInstance().putBoolPref(this, "main_foreground_service_initialized", false);
            androidConstants.startService(this, new Intent(this, MainForegroundService.class));
        }
        // Broadcasts the post-login loading-level intent to this package after every resume,
        // whether or not the service had to be started.
        sendBroadcast(new Intent("com.torvetia.intent.POST_LOGIN_LOADING_LEVEL").setPackage(getPackageName()));
    }

    /**
     * Hides the web view behind the placeholder so the page is not visible while paused; loadEula
     * shows it again only after the next successful load.
     */
    @Override
    protected void onPause() {
        super.onPause();
        FDL.d(LOG_TAG, "onPause");
        View mHideMessage = findViewById(R.id.hide_message);
        WebView mWebview = (WebView) findViewById(R.id.message);
        mHideMessage.setVisibility(View.VISIBLE);
        mWebview.setVisibility(View.GONE);

        // The update alert is closed both through mDialogUtil, keyed by its message resource, and
        // directly on the Dialog instance kept in updateDialog. It is only touched when it exists
        // and is showing.
        if (updateDialog != null && updateDialog.isShowing()) {
            mDialogUtil.dismiss(R.string.eula_update_alert_msg);
            updateDialog.dismiss();
        }
        // Pairs with the registration in onResume. Unregistering a receiver that is not registered
        // throws IllegalArgumentException, so the two calls must stay symmetric.
        unregisterReceiver(meterSdkActivityReceiver);
    }

    @Override
    protected void onStop() {
        FDL.d(LOG_TAG, "onStop");

        // If the user leaves without accepting, a reminder notification to accept the agreement is
        // posted. After acceptance nothing is posted.
        if (!mEulaUtil.isEulaAccepted(getApplicationContext())) {
            Notificator.getInstance(getApplicationContext()).notifyAcceptNewEulaReminder();
        }

        super.onStop();
        // The app-level foreground tracking is told this activity went to the background;
        // onPageFinished later reads that tracking through isForeground.
        NielsenMobileApp.getInstance().notifyBackground(this);
    }

    @Override
    protected void onDestroy() {
        FDL.d(LOG_TAG, "onDestroy");

        // Dismisses the progress dialog before the window goes away, since a dialog still attached
        // to a destroyed activity's window is reported as a leaked window. The field is cleared
        // only when dismissOpenDialog reports success.
        if (mDialogUtil.dismissOpenDialog(progressDialog, "onDestroy")) {
            FDL.d(LOG_TAG, PROGRESS_DIALOG_DISMISS);
            progressDialog = null;
        }

        super.onDestroy();
        NielsenMobileApp.getInstance().notifyBackground(this);
    }

    /*
     * This is the web page view model, the web view with the EULA will be presented. It is called when the
     * activity presenting the EULA is resumed
     */
    private void loadEula() {

        try {
            // Cleared at the start of every load; updateEulaLanguage sets it again, and the button
            // listeners read it only when clicked.
            mSelectedEula = null;
            final Button mAcceptButton = (Button) findViewById(R.id.accept_button);

            final Button mCancelButton = (Button) findViewById(R.id.refuse_button);

            final View mLanguageSwitch = findViewById(R.id.eula_language_switch);

            final View mHideMessage = findViewById(R.id.hide_message);

            final WebView mWebview = (WebView) findViewById(R.id.message);

            final TextView mLanguageName = (TextView) findViewById(R.id.eula_language_name);

            // The placeholder stays visible and the web view hidden until onPageFinishedCompletion
            // swaps them after a successful load.
            mHideMessage.setVisibility(View.VISIBLE);
            mWebview.setVisibility(View.GONE);
            // Both the link list and the stored version must be present. If either is missing, a
            // two-button dialog is shown instead, with yes mapped to the email event and not-now
            // mapped to exiting the app. In that case no button listeners are installed at all.
            final List<Eula> eulas = mEulaUtil.loadEULALinks(this);
            String eulaVersion = mParams.getStringPref(this, "eula.version");
            StringBuilder sb = new StringBuilder();

            if (eulas.isEmpty() || TextUtils.isEmpty(eulaVersion)) {
                sb.delete(0, sb.length());
                FDL.d(LOG_TAG, sb.append(EULA_LINKS_OR_VERSION_ERROR).toString());
                mDialogUtil.displayMultiDialog(this, R.string.panelist_validation_error, R.string.yes, MeterEventMessageType.EMAIL_FDL_405.ordinal(), R.string.not_now, MeterEventMessageType.EXIT_APP.ordinal());
            } else {
                // On accept without connectivity, only a no-connection alert is shown. Otherwise
                // the buttons are disabled and the full status decides the next step. A multipage
                // agreement whose status is accepted or first-page-shown loads its second page and
                // sets the isEulaTwoAvailable preference. Any other case broadcasts EULA_ACCEPT.
                // Example: on a two-page agreement after its first page was shown, a tap loads the
                // second page rather than accepting.
                mAcceptButton.setOnClickListener(new View.OnClickListener() {
                                                     @Override
                                                     public void onClick(View view) {
                                                         FDL.d(LOG_TAG, "onClick accepted");

                                                         if (!NetworkUtil.getInstance().isConnectionAvailable(EulaActivity.this)) {
                                                             mDialogUtil.displayEulaAlert(EulaActivity.this, mSelectedEula, EULA_ALERT_TYPE.RECOVERABLE_ERROR_NO_CONNECTION, InternalError.getInstance().NO_CONNECTIVITY_ERROR_CODE, null, null, null);
                                                         } else {
                                                             // Disabling first blocks repeated taps while the
                                                             // next step runs; the buttons come back only when a
                                                             // page finishes loading successfully.
                                                             enableEulaButtons(mAcceptButton, mCancelButton, false);
                                                             final String eulaFullStatus = mEulaUtil.getEulaFullStatus(EulaActivity.this);

                                                             if (mSelectedEula.isMultipage() && ("accepted".equals(eulaFullStatus) || "shown-nielsen".equals(eulaFullStatus))) {
                                                                 updateEulaLanguage(mSelectedEula, false, true);
                                                                 mParams.putBoolPref(EulaActivity.this, "isEulaTwoAvailable", true);
                                                             } else {
                                                                 final Intent acceptIntent = new Intent("com.torvetia.intent.TYPE");
                                                                 acceptIntent.putExtra("type", MeterAppMessageType.EULA_ACCEPT.getValue());
                                                                 acceptIntent.setPackage(getPackageName());
                                                                 sendBroadcast(acceptIntent);
                                                             }
                                                         }
                                                     }
                                                 }
                );
                // Refuse follows the same connectivity check. It then hides the page, disables the
                // buttons and broadcasts EULA_REFUSE with the currently selected agreement
                // attached as the selected.eula extra.
                mCancelButton.setOnClickListener(new View.OnClickListener() {
                                                     @Override
                                                     public void onClick(View view) {
                                                         if (!NetworkUtil.getInstance().isConnectionAvailable(EulaActivity.this)) {
                                                             mDialogUtil.displayEulaAlert(EulaActivity.this, mSelectedEula, EULA_ALERT_TYPE.RECOVERABLE_ERROR_NO_CONNECTION, InternalError.getInstance().NO_CONNECTIVITY_ERROR_CODE, null, null, null);
                                                         } else {
                                                             mHideMessage.setVisibility(View.VISIBLE);
                                                             mWebview.setVisibility(View.GONE);
                                                             enableEulaButtons(mAcceptButton, mCancelButton, false);
                                                             final Intent cancelIntent = new Intent("com.torvetia.intent.TYPE");
                                                             cancelIntent.putExtra("type", MeterAppMessageType.EULA_REFUSE.getValue());
                                                             cancelIntent.putExtra("selected.eula", mSelectedEula);
                                                             cancelIntent.setPackage(getPackageName());
                                                             sendBroadcast(cancelIntent);
                                                         }
                                                     }
                                                 }
                );

                // mEulaUtil decides which agreement from the list to show; the choice is logged as
                // JSON indented by three spaces.
                final Eula eula = mEulaUtil.selectEula(this, eulas);
                sb.delete(0, sb.length());
                FDL.d(LOG_TAG, eula.toJSON().toString(3));

                // The language switch is offered only when more than one agreement exists. Its
                // click opens the language dialog with the full list and the current selection.
                // The title's right margin is widened to the action-bar dimension so the title
                // does not run under the switch. With a single agreement, the switch is hidden.
                if (eulas.size() > 1) {
                    mLanguageSwitch.setOnClickListener(new View.OnClickListener() {
                                                           @Override
                                                           public void onClick(View view) {
                                                               mDialogUtil.displayEulaLanguageDialog(EulaActivity.this, mSelectedEula, eulas);
                                                           }
                                                       }
                    );

                    TextView title = (TextView) findViewById(R.id.title);
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) title.getLayoutParams();
                    params.setMargins(params.leftMargin, params.topMargin, getResources().getDimensionPixelSize(R.dimen.eula_action_bar_title_margin_right), params.bottomMargin);
                    title.setLayoutParams(params);
                    mLanguageSwitch.setVisibility(View.VISIBLE);
                } else {
                    mLanguageSwitch.setVisibility(View.GONE);
                }

                FDL.d(LOG_TAG, LOAD_EULA + eula.toJSON().toString(3));

                // The stored full status picks the page to resume on. For a multipage agreement
                // whose second page was already shown or rejected, the second page is loaded with
                // firstEulaAccepted true and the method returns early. Every other case loads the
                // first page.
                final String eulaFullStatus = mEulaUtil.getEulaFullStatus(this);

                if (eula.isMultipage() && ("shown-google".equals(eulaFullStatus) || "rejected-google".equals(eulaFullStatus))) {
                    updateEulaLanguage(eula, false, true);

                    return;
                }

                updateEulaLanguage(eula, false, false);
            }
        } catch (Exception e) {
            crashlyticsUtil.e(LOG_TAG, "Exception", e);
        }
    }

    /**
     * A method to handle language updates that are made possible by the EULA alert listing all EULAS
     * the user can select from.
     *
     * @param eula                  The selected EULA.
     * @param savePreferredLanguage A flag signaling whether to save the preferred language used.
     * @param firstEulaAccepted     A flag signaling whether the first EULA has bee accepted.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void updateEulaLanguage(final Eula eula, final boolean savePreferredLanguage, final boolean firstEulaAccepted) {

        try {
            // Both flags are reset for every load. The new client sets them, and loadIfNeeded
            // reads mCurrentEulaPageCompleted to decide whether to retry.
            mCurrentEulaPageCompleted = false;
            mEulaDownloadError = false;
            // This locale comes from the agreement's language code and is used only to upper-case
            // the language label below.
            final Locale locale = new Locale(eula.getLanguage());

            StringBuilder sb = new StringBuilder();

            final String eulaURL;

            final Button mAcceptButton = (Button) findViewById(R.id.accept_button);

            final Button mCancelButton = (Button) findViewById(R.id.refuse_button);

            final View mHideMessage = findViewById(R.id.hide_message);

            final WebView mWebview = (WebView) findViewById(R.id.message);

            final View mLanguageSwitch = findViewById(R.id.eula_language_switch);

            final TextView mLanguageName = (TextView) findViewById(R.id.eula_language_name);

            final TextView mTitle = (TextView) findViewById(R.id.title);

            // Passing true also clears disk-cached files, so a previously cached copy of an
            // agreement page is not shown in place of a fresh download.
            mWebview.clearCache(true);
            FDL.d(LOG_TAG, ENABLING_JAVASCRIPT);
            // JavaScript is turned on before every load, not just for multipage agreements.
            mWebview.getSettings().setJavaScriptEnabled(true);
            // Buttons are disabled until onPageFinishedCompletion re-enables them, so nothing can
            // be accepted while a page is still loading.
            enableEulaButtons(mAcceptButton, mCancelButton, false);
            final boolean isEulaUpdated;

            // The update check runs only for a single-page agreement or for a first page. For a
            // second page, isEulaUpdated is forced false, so the update alert is never raised
            // while a second page is shown.
            if (!eula.isMultipage() || !firstEulaAccepted) {
                isEulaUpdated = mEulaUtil.isEulaUpdated(EulaActivity.this);
            } else {
                isEulaUpdated = false;
            }

            // The second page is the agreement link plus the fixed query. For example, link L
            // becomes L followed by "?secondPage=true". The finished-page check later compares
            // against this exact string.
            if (eula.isMultipage() && firstEulaAccepted) {
                sb.append(eula.getLink()).append(SECOND_PAGE);
                eulaURL = sb.toString();
            } else {
                eulaURL = eula.getLink();
            }

            // A new client replaces the previous one on each call. Its callbacks therefore capture
            // this call's eulaURL, isEulaUpdated, firstEulaAccepted and savePreferredLanguage.
            mWebview.setWebViewClient(new WebViewClient() {

                private final String TAG = "NMS:EulaActivity::WebView";

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                    try {
                        // A result of -1 from WebViewUtil means the link is not opened elsewhere.
                        // In that case the default result lets the WebView load the URL itself.
                        // Any other result returns true, so the WebView does not navigate. An
                        // exception returns false, which also lets the WebView load it.
                        boolean disableOpenUrl = WebViewUtil.getInstance().shouldOverrideUrlLoading(EulaActivity.this, view, TAG, url) == -1;

                        if (disableOpenUrl) {
                            boolean result = super.shouldOverrideUrlLoading(view, url);
                            FDL.d(TAG, "shouldOverrideUrlLoading - result: " + result);
                            return result;
                        }
                    } catch (Exception e) {
                        crashlyticsUtil.e(LOG_TAG, "Exception", e);
                        return false;
                    }

                    return true;
                }

                /**
                 * This method is overridden in order to handle any EULA download errors and notify the user
                 * with an alert dialog, that informs him about the situation.
                 *
                 * @param view        The web view used to load the EULA.
                 * @param errorCode   The error code of the error that occurred.
                 * @param description The description of the error that occurred.
                 * @param failingUrl  The failing url used to load the EULA.
                 */
                @Override
                public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
                    try {
                        FDL.d(LOG_TAG, LOAD_EULA_ERROR + description + LOAD_EULA_ERROR_CODE + errorCode);
                        // The error flag is set before the alert is shown. This way the
                        // onPageFinished call that follows a failed load skips the success path,
                        // and loadIfNeeded can retry.
                        mEulaDownloadError = true;

                        // Connectivity picks the alert: no network gives the no-connection code,
                        // anything else the generic code " 01000". Both receive the views and URL
                        // so the alert can act on this page.
                        if (!NetworkUtil.getInstance().isConnectionAvailable(EulaActivity.this))
                            mDialogUtil.displayEulaAlert(EulaActivity.this, mSelectedEula, EULA_ALERT_TYPE.RECOVERABLE_ERROR_NO_CONNECTION, InternalError.getInstance().NO_CONNECTIVITY_ERROR_CODE, mHideMessage, mWebview, eulaURL);
                        else
                            mDialogUtil.displayEulaAlert(EulaActivity.this, mSelectedEula, EULA_ALERT_TYPE.RECOVERABLE_ERROR_GENERIC, " 01000", mHideMessage, mWebview, eulaURL);
                    } catch (Exception e) {
                        crashlyticsUtil.e(LOG_TAG, "Exception", e);
                    }
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    // The status stays -1 when the WebView supplies no response object; that value
                    // is what watchForError receives in that case.
                    int status = -1;

                    try {

                        if (null == errorResponse) {
                            FDL.e(LOG_TAG, ON_RECEIVED_HTTP_ERROR + eulaURL, new Exception());
                        } else {
                            status = errorResponse.getStatusCode();
                            String localUrlStr = eulaURL;
                            int reason = errorResponse.getStatusCode();
                            FDL.w(LOG_TAG, ON_RECEIVED_HTTP_ERROR + localUrlStr + " reason: " + reason + " reason: " +
                                    errorResponse.getReasonPhrase(), new Exception());
                        }

                        // After logging, the error is handed to watchForError with this load's URL
                        // and status. That method starts the delayed error runnable at most once
                        // and never after a successful load.
                        super.onReceivedHttpError(view, request, errorResponse);
                        watchForError(eulaURL, status);
                    } catch (Exception e) {
                        crashlyticsUtil.e(LOG_TAG, "Exception", e);
                    }
                }

                /**
                 * This method is overridden in order to handle any EULA download errors and notify the user regarding the ssl
                 * error that occurred by displaying a System Alert Dialog, that informs him about the situation.
                 *
                 * @param view  The web view used to load the EULA.
                 * @param error An object holding the details of the error that occurred together with the error code.
                 */
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    try {
                        FDL.d(LOG_TAG, ON_RECEIVED_SSL_ERROR);
                        // The default WebViewClient handling cancels the SSL handler, so the page
                        // load stops. The alert then reports either no connectivity or the SSL
                        // error code " 03000".
                        super.onReceivedSslError(view, handler, error);
                        if (!NetworkUtil.getInstance().isConnectionAvailable(EulaActivity.this))
                            mDialogUtil.displayEulaAlert(EulaActivity.this, mSelectedEula, EULA_ALERT_TYPE.RECOVERABLE_ERROR_NO_CONNECTION, InternalError.getInstance().NO_CONNECTIVITY_ERROR_CODE, mHideMessage, mWebview, eulaURL);
                        else
                            mDialogUtil.displayEulaAlert(EulaActivity.this, mSelectedEula, EULA_ALERT_TYPE.SSL_ERROR, " 03000", mHideMessage, mWebview, eulaURL);

                    } catch (Exception e) {
                        crashlyticsUtil.e(LOG_TAG, "Exception", e);
                    }
                }

                /**
                 * This method is overwritten since the webview is initially set to display loading progress bar and in case of
                 * success the web page will be shown. The page title is checked for HTTP error pages.
                 *
                 * @param view The web view used to load the EULA.
                 * @param url  The URL of the loaded page.
                 */
                @Override
                public void onPageFinished(final WebView view, final String url) {
                    try {
                        // A page whose title contains the error-report or service-unavailable text
                        // counts as a failed download even though the WebView reported no error.
                        // The !mEulaDownloadError guard keeps a load that already raised an alert
                        // from raising a second one with code " 00001".
                        super.onPageFinished(view, url);
                        StringBuilder sb = new StringBuilder();
                        String title = mWebview.getTitle();
                        if (title != null && (title.contains(EULA_ERROR_REPORT_TEXT) || title.contains(EULA_SERVICE_UNAVAILABLE_TEXT)) && !mEulaDownloadError) {
                            sb.delete(0, sb.length());
                            FDL.d(LOG_TAG, sb.append(LOAD_EULA_HTTP_ERROR).toString());
                            mEulaDownloadError = true;
                            mDialogUtil.displayEulaAlert(EulaActivity.this, mSelectedEula, EULA_ALERT_TYPE.RECOVERABLE_ERROR_GENERIC, " 00001", mHideMessage, mWebview, eulaURL);
                        } else {
                            sb.delete(0, sb.length());
                            String message = sb.append(LOAD_EULA_OK).append(url).toString();
                            FDL.d(LOG_TAG, message);

                            // Only a finish for exactly this load's URL, compared ignoring case,
                            // counts. For example, after a second-page load, a finish reported for
                            // the bare link L is ignored.
                            if (url.equalsIgnoreCase(eulaURL)) {
                                if (!mEulaDownloadError) {
                                    // Setting this true stops loadIfNeeded from reloading a page
                                    // that already finished successfully.
                                    mCurrentEulaPageCompleted = true;
                                    // Foreground state is read here on the UI thread at finish
                                    // time and passed along, so the worker thread uses this
                                    // snapshot rather than reading it later.
                                    final boolean isForeground = NielsenMobileApp.getInstance().isForeground(EulaActivity.class);

                                    // The worker polls the service-ready preference every 100 ms
                                    // and calls onPageFinishedCompletion only once it reads true.
                                    // If the thread is interrupted while sleeping, the exception
                                    // is logged and the completion never runs.
                                    Runnable mainForegroundRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Wait until the main foreground service has been initialized
                                                while (!MeterSdkParams.getInstance().getBoolPref(EulaActivity.this, "main_foreground_service_initialized", false)) {
                                                    FDL.d(LOG_TAG, "waiting");
                                                    Thread.sleep(100);
                                                }

                                                onPageFinishedCompletion(isForeground, message);

                                                return;
                                            } catch (Exception e) {
                                                FDL.e(LOG_TAG, "Exception", e);
                                            }
                                        }
                                    };
                                    // The runnable runs on a new thread obtained from
                                    // NielsenThreadFactory, so the polling loop never blocks the
                                    // UI thread.
                                    NielsenThreadFactory.getInstance().getInstance(mainForegroundRunnable, LOG_TAG).start();
                                } else {
                                    FDL.d(LOG_TAG, LOAD_EULA_URL_WAS_NOT + eulaURL);
                                }
                            } else {
                                FDL.d(LOG_TAG, EULA_DOWNLOAD_ERROR);
                            }
                        }
                    } catch (Exception e) {
                        crashlyticsUtil.e(LOG_TAG, "Exception", e);
                    }
                }

                // Runs on the worker thread: view changes are posted with runOnUiThread, while the
                // preference writes and broadcasts are made directly from the worker.
                private void onPageFinishedCompletion(final boolean isForeground, String message) {
                    EulaActivity.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                mLanguageName.setVisibility(View.VISIBLE);
                                                                mLanguageSwitch.setVisibility(View.VISIBLE);
                                                            } catch (Exception e) {
                                                                FDL.e(LOG_TAG, "Exception", e);
                                                            }
                                                        }
                                                    }
                    );

                    // The page is revealed only when the activity is not destroyed and
                    // dismissOpenDialog reports that it dismissed the dialog. If that returns
                    // false, the placeholder stays visible and the buttons stay disabled.
                    if (!isDestroyed() && mDialogUtil.dismissOpenDialog(progressDialog, message)) {
                        FDL.d(LOG_TAG, PROGRESS_DIALOG_DISMISS);
                        progressDialog = null;
                        // Mark the page as successfully loaded
                        awsErrorDelayRunnable.pageFinishedLoadingSuccessfully = true;
                        EulaActivity.this.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                try {
                                                                    mHideMessage.setVisibility(View.GONE);
                                                                    mWebview.setVisibility(View.VISIBLE);
                                                                    enableEulaButtons(mAcceptButton, mCancelButton, true);
                                                                } catch (Exception e) {
                                                                    FDL.e(LOG_TAG, "Exception", e);
                                                                }
                                                            }
                                                        }
                        );
                    }

                    // A flag signaling whether EULA had been shown through onPageFinished
                    if (!mEulaUtil.isEulaShown(EulaActivity.this)) {

                        if (isForeground) {
                            mParams.putBoolPref(EulaActivity.this, "eula.2014_shown", true);
                        } else
                            FDL.d(LOG_TAG, "eula.2014_shown" + NOT_IN_FOREGROUND);
                    }

                    // A multipage agreement always reports a status: first-page-shown when loaded
                    // without firstEulaAccepted, second-page-shown when loaded with it. A
                    // single-page agreement reports its plain shown status only when the app was
                    // in the foreground.
                    if (mSelectedEula.isMultipage()) {

                        if (!firstEulaAccepted) {
                            final Intent eulaShowIntent = new Intent("com.torvetia.intent.EULA_STATUS_UPDATE");
                            eulaShowIntent.putExtra("eula_status_report", "shown-nielsen");
                            eulaShowIntent.setPackage(getPackageName());
                            sendBroadcast(eulaShowIntent);
                        } else {
                            final Intent eulaShowIntent = new Intent("com.torvetia.intent.EULA_STATUS_UPDATE");
                            eulaShowIntent.putExtra("eula_status_report", "shown-google");
                            eulaShowIntent.setPackage(getPackageName());
                            sendBroadcast(eulaShowIntent);
                        }
                    } else if (isForeground) {
                        final Intent eulaShowIntent = new Intent("com.torvetia.intent.EULA_STATUS_UPDATE");
                        eulaShowIntent.putExtra("eula_status_report", "shown");
                        eulaShowIntent.setPackage(getPackageName());
                        sendBroadcast(eulaShowIntent);
                    }

                    // The update alert appears only if the tracker does not already list it as
                    // shown, the agreement was updated, and this load was not a language change.
                    // For example, a load with savePreferredLanguage true shows no alert. The
                    // dialog is kept in updateDialog so onPause can close it.
                    if (!DialogTracker.getInstance().isShown(R.string.eula_update_alert_msg)) {
                        if (isEulaUpdated && !savePreferredLanguage) {
                            EulaActivity.this.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    try {
                                                                        updateDialog = mDialogUtil.displayEulaAlert(EulaActivity.this, mSelectedEula, EULA_ALERT_TYPE.UPDATE, InternalError.getInstance().ON_PAGE_FINISHED_EULA_ERROR, mHideMessage, mWebview, null);
                                                                    } catch (Exception e) {
                                                                        FDL.e(LOG_TAG, "Exception", e);
                                                                    }
                                                                }
                                                            }

                            );
                        }
                    } else {
                        sb.delete(0, sb.length());
                        FDL.d(LOG_TAG, sb.append(EULA_ALERT_ALREADY_SHOWN).toString());
                    }
                }


            });
            // The label shows the language code upper-cased in that language's locale, for example
            // "en" becomes "EN".
            if (mLanguageName != null) {
                mLanguageName.setText(eula.getLanguage().toUpperCase(locale));
            }
            mTitle.setText(EulaUtil.getInstance().getString(EulaActivity.this, R.string.nielsen_mobile_panel, false));
            mAcceptButton.setText(EulaUtil.getInstance().getString(EulaActivity.this, R.string.accept, false));
            mCancelButton.setText(EulaUtil.getInstance().getString(EulaActivity.this, R.string.cancel, false));

            // The chosen language is stored as the preferred language only when the caller asks
            // for it; the call from loadEula passes false.
            if (savePreferredLanguage) {
                mParams.putStringPref(EulaActivity.this, "eula.preferred.language", eula.getLanguage());
                sb.delete(0, sb.length());
                FDL.d(LOG_TAG, sb.append(EULA_LANG_CHANGED).append(eula.toJSON().toString(3)).toString());
            }

            // The selection is stored before loading starts. The client callbacks and the button
            // listeners read mSelectedEula, and mEulaUtil keeps its own copy of the choice.
            mSelectedEula = eula;
            mEulaUtil.setSelectedEula(eula);
            // load shows the progress dialog and starts the request; everything after that happens
            // in the client callbacks.
            load(eulaURL);
        } catch (Exception e) {
            crashlyticsUtil.e(LOG_TAG, "Exception", e);
        }
    }

    /**
     * Reload the EULA if needed.
     *
     * @param url The EULA url.
     */
    public void loadIfNeeded(final String url) {

        // A page that already finished successfully is left alone. Otherwise the error flag is
        // cleared first, so the next onPageFinished for this URL can take the success path.
        if (!mCurrentEulaPageCompleted) {
            mEulaDownloadError = false;
            load(url);
        }
    }

    /**
     * Load the EULA at the given url.
     *
     * @param url The EULA url.
     */
    public void load(final String url) {
        // The progress dialog is shown before the request starts. It is dismissed in
        // onPageFinishedCompletion after a successful load, or in onDestroy.
        showProgressDialog();
        ((WebView) findViewById(R.id.message)).loadUrl(url);
    }

    public void showProgressDialog() {

        // Keeps at most one progress dialog: it is created when missing, shown again when hidden,
        // and left alone when already visible.
        if (progressDialog == null) {
            FDL.d(LOG_TAG, PROGRESS_DIALOG_SHOW);
            progressDialog = mDialogUtil.displayProgressDialog(this);
        } else if (!progressDialog.isShowing()) {
            FDL.d(LOG_TAG, PROGRESS_DIALOG_SHOW_EXISTING);
            progressDialog.show();
        } else {
            FDL.d(LOG_TAG, PROGRESS_DIALOG_ALREADY_SHOWING);
        }
    }

    /**
     * This method enables or disables the EULA Activity buttons.
     *
     * @param mAcceptButton Needed button for accepting the selected EULA.
     * @param mCancelButton Needed button for refusing the selected EULA.
     * @param enabled       Boolean flag determining if buttons should be enabled
     */
    private void enableEulaButtons(final View mAcceptButton, final View mCancelButton, final boolean enabled) {
        // Both buttons always share one enabled state, so the user can never accept while refusing
        // is blocked, or the reverse.
        mAcceptButton.setEnabled(enabled);
        mCancelButton.setEnabled(enabled);
    }

    /**
     * Starts the delayed error runnable for the EULA page unless the page already finished loading or the
     * runnable is already running.
     *
     * @param eulaURL    The url of the EULA.
     * @param statusCode The HTTP status code of the EULA.
     */
    private void watchForError(final String eulaURL, final int statusCode) {

        // No new runnable starts after a page has loaded successfully, or while the one runnable
        // instance is already running.
        if (awsErrorDelayRunnable.pageFinishedLoadingSuccessfully || awsErrorDelayRunnable.running) {
            FDL.w(LOG_TAG, "watchForError");

            return;
        }

        View mHideMessage = findViewById(R.id.hide_message);

        WebView mWebview = (WebView) findViewById(R.id.message);

        // The same runnable instance is reused, so each start overwrites its error object. That
        // object holds the current views, the selected agreement, the URL and the status, which is
        // -1 when no response was given.
        awsErrorDelayRunnable.emmError = new EulaError(EulaActivity.this, mHideMessage, mWebview, mSelectedEula, eulaURL, statusCode);
        // The delayed error handling runs on its own named thread, so any waiting it does stays
        // off the UI thread.
        NielsenThreadFactory.getInstance().getInstance(awsErrorDelayRunnable, AWS_ERROR_DELAY_RUNNABLE).start();
    }

}
