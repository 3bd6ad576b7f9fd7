/*
 * Displays a web-hosted feedback form in a WebView, posting the user's email addresses, locale,
 * hardware id, build type and extra text as the request body, then watches page loads to swap
 * between Send/Cancel and Close buttons. Both onCreate and onNewIntent go through handleIntent,
 * which builds the body and installs a WebViewClient only when the form is not already shown, then
 * calls load to show a progress dialog and post. The Send listener runs submitForm() in the page,
 * and onPageFinished classifies the next page by its title and URL to dismiss the dialog and
 * switch buttons. Load errors show a single alert whose OK button finishes the activity as
 * cancelled, while HTTP errors start a delayed runnable that is skipped once any page has finished
 * loading. The progress dialog, submitFormInProgress, the stored body and feedbackFormRequestUrl
 * are shared by the click listeners and the WebView callbacks.
 */
package com.torvetia.odm.metersdkapplication;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.torvetia.meter.MeterSdkState;
import com.torvetia.meter.MeterSdkWrapperConstants;
import com.torvetia.meter.eula.EulaUtil;
import com.torvetia.odm.BuildConfig;
import com.torvetia.odm.R;
import com.torvetia.odm.metersdkapplication.app.NielsenMobileApp;
import com.torvetia.odm.metersdkapplication.error.DelayErrorRunnable;
import com.torvetia.odm.metersdkapplication.error.FeedbackError;
import com.torvetia.odm.utilities.DialogUtil;
import com.torvetia.odm.utilities.WebViewUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Objects;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.links.LinkUtils;
import nielsen.metersdk.net.ConnectionTracker;
import nielsen.metersdk.utilities.AndroidConstants;
import nielsen.metersdk.utilities.CommonStrings;
import nielsen.metersdk.utilities.CrashlyticsUtil;
import nielsen.metersdk.utilities.ExceptionUtil;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.NetworkUtil;
import nielsen.metersdk.utilities.NielsenThreadFactory;

import org.json.JSONObject;

@SuppressWarnings({"AnonymousInnerClass", "NestedTryStatement"})
public class FeedbackActivity extends Activity {

    private static final String TAG = "NMS:FeedbackActivity";
    // Thread name passed to the thread factory when watchForError starts the delayed error
    // runnable.
    private final String AWS_ERROR_DELAY_RUNNABLE = TAG + ":AwsErrorDelayRunnable";
    private final String ABOUT_BLANK = "about:blank";
    private final String AMP = "&";
    private final String EQUAL = "=";
    private final String EMAIL = "email";
    private final String USER_EMAIL = "user_email";
    private final String EXTRA_TEXT = "extra_text";
    private final String SERVER_CONFIG_TYPE = "build_type";
    private final String UTF_8 = "UTF-8";

    // POST body built by handleIntent and sent by load; when a later intent arrives while the form
    // is already shown, load reposts this earlier body unchanged.
    private byte[] paramAsBytes;
    private String params;

    private final CrashlyticsUtil crashlyticsUtil = CrashlyticsUtil.getInstance();
    private final AndroidConstants androidConstants = AndroidConstants.getInstance();
    private final DialogUtil dialogUtil = DialogUtil.getInstance();
    private final EulaUtil eulaUtil = EulaUtil.getInstance();
    private final MeterSdkWrapperConstants meterSdkWrapperConstants = MeterSdkWrapperConstants.getInstance();
    private final CommonStrings commonStrings = CommonStrings.getInstance();
    private final ConnectionTracker connectionTracker = ConnectionTracker.getInstance();
    private Button mCloseButton;
    private Button mCancelButton;
    private AlertDialog mAlertDialog;
    // One runnable for the whole activity; onPageFinished sets pageFinishedLoadingSuccessfully and
    // nothing here resets it, so once any page finishes, later HTTP errors never start a delayed
    // error.
    private final DelayErrorRunnable awsErrorDelayRunnable = new DelayErrorRunnable();
    private boolean formWasLoadedBefore;
    // Form URL chosen in handleIntent, used as the POST target in load and as the reported URL for
    // SSL errors and delayed HTTP errors.
    private String feedbackFormRequestUrl;

    private final String HANDLE_INTENT = "handleIntent - url: ";
    private final String RESPONSE_CODE = "Response Code: ";
    private final String POST_DATA = "postData";
    private final String PROGRESS_DIALOG_ALREADY_SHOWING = "progress dialog already showing";
    private final String PROGRESS_DIALOG_SHOW = "progress dialog show";
    private final String PROGRESS_DIALOG_SHOW_EXISTING = "progress dialog show existing";
    private final String PROGRESS_DIALOG_DISMISS = "progress dialog dismiss";

    private final String ON_CLICK = "onClick";
    private final String FORM_LOADED = "form page loaded success";
    private final String SUBMISSION_SUCCES_LOADED = "submission result page loaded successfully";
    private final String CANCEL_LOADED = "cancel page loaded";
    private final String GO_BACK = " goBack";
    private final String LOAD_FORM_AGAIN = " load clean form again";
    private final String NO_EXTRA_TEXT = "No extra text until Eula is accepted";
    private final String ALREADY_SHOWING_DIALOG = "displayFeedbackAlert - already showing dialog";
    // evaluateJavascript hands back its result JSON-encoded, so a script returning the string
    // error arrives with its surrounding quotes, which this constant includes.
    private final String ERROR = "\"error\"";

    // Null until the first displayProgressDialog call; onPageFinished sets it back to null after a
    // successful dismiss so the next call builds a new dialog.
    private ProgressDialog progressDialog = null;
    // True from a Send click until the success page loads or the script returns the error value;
    // while true, a reloaded form page does not close the progress dialog.
    private boolean submitFormInProgress = false;
    private Button mSendButton;

    // Shared by the Close and Cancel buttons, so both end the activity through onBackPressed with
    // RESULT_CANCELED.
    final View.OnClickListener backOnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            try {
                onBackPressed();
            } catch (Exception exc) {
                // we have a problem
                Objects.requireNonNull(ExceptionUtil.getInstance());
                FDL.e(TAG, "Exception", exc);
            }
        }
    };

    final View.OnClickListener submitOnClickListener = new View.OnClickListener() {
        private final String TAG = FeedbackActivity.TAG + "::Submit";
        private final String JAVASCRIPT_SUBMIT = "javascript:submitForm();";

        public void onClick(View view) {
            try {
                FDL.d(TAG, ON_CLICK);

                // Keeps Send and Cancel visible while the submission runs, in case the page had
                // switched to Close.
                switchButtons(true);
                final WebView message = findViewById(R.id.message);
                // The callback runs later on the UI thread, after this onClick returns, so the
                // flag and progress dialog set below are already in place when an error value
                // arrives.
                message.evaluateJavascript(JAVASCRIPT_SUBMIT, new ValueCallback<String>() {
                    private final String TAG = FeedbackActivity.TAG + ":SubmitForm:ValueCallback";

                    @Override
                    public void onReceiveValue(String value) {
                        FDL.d(TAG, "onReceiveValue: " + value);
                        // Only the exact JSON string "error" ends the submission here; null or any
                        // other value leaves the dialog up until onPageFinished sees the result
                        // page.
                        if ((value != null) && (value.compareTo(ERROR) == 0)) {
                            switchButtons(true);
                            // progressDialog is not cleared here, so the next Send reshows this
                            // same instance through displayProgressDialog.
                            dialogUtil.dismissOpenDialog(progressDialog, TAG);
                            submitFormInProgress = false;
                        }
                    }
                });

                submitFormInProgress = true;
                displayProgressDialog();

            } catch (Exception exc) {
                // we have a problem
                Objects.requireNonNull(ExceptionUtil.getInstance());
                FDL.e(TAG, "Exception", exc);
            }
        }
    };

    /**
     * called for creating our activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Objects.requireNonNull(androidConstants);
        FDL.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        // set crashlytics
        crashlyticsUtil.onCreate(FeedbackActivity.this);

        ((TextView) findViewById(R.id.title)).setText(eulaUtil.getString(this, R.string.nielsen_mobile_panel));

        String pnsAlias = MeterSdkParams.getInstance().getStringPref(FeedbackActivity.this, "x-odm-business-unit", MeterSdk.getBusinessUnit(FeedbackActivity.this));
        final boolean isNPMBuild = pnsAlias.compareToIgnoreCase("NPM") == 0;

        // All three buttons must be bound before handleIntent runs, because handleIntent calls
        // switchButtons, which dereferences every one of them.
        mCloseButton = findViewById(R.id.close_button);
        mCloseButton.setOnClickListener(backOnClickListener);

        mCancelButton = findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(backOnClickListener);

        mSendButton = findViewById(R.id.send_button);
        mSendButton.setOnClickListener(submitOnClickListener);

        mCloseButton.setText(eulaUtil.getString(this, R.string.close));
        mCancelButton.setText(eulaUtil.getString(this, R.string.cancel));
        mSendButton.setText(eulaUtil.getString(this, R.string.send));

        // The launch intent supplies the email, hardware id and text extras that go into the form
        // body.
        Intent intent = getIntent();
        handleIntent(intent);
    }

    /**
     * Called when the activity receives a new intent
     * @param intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Objects.requireNonNull(androidConstants);
        FDL.d(TAG, "onNewIntent(): intent =" + intent);

        // Stores the new intent so later getIntent calls see it, then reuses the existing WebView
        // and its current page.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Load the feedback form in the WebView
     * @param intent - required to get CC email
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void handleIntent(Intent intent) {

        // Any exception before load, such as a launch intent with no extras making bundle null, is
        // only logged as a warning, and the form is not posted.
        try {
            final StringBuilder stringBuilder = new StringBuilder();

            WebView message = findViewById(R.id.message);
            // Null before the first page load, which forces the body and client to be built below.
            String currentUrl = message.getUrl();
            FDL.d(TAG, HANDLE_INTENT + currentUrl);

            // select locale
            Locale locale = eulaUtil.getLocale(this, false);

            LinkUtils linkUtils = LinkUtils.getInstance();
            // This URL is also the prefix test below: when the WebView already shows a page under
            // it, the body, client and buttons are kept and only load runs again.
            final String optInFormUrl = linkUtils.selectLink(this, "feedback_form_links", locale, true);

            // only update the form if we load the feedback form again
            if ((currentUrl == null) || !currentUrl.startsWith(optInFormUrl)) {
                // initially use EXTRA_CC to pass user eMail
                switchButtons(true);
                String userEmail;
                Bundle bundle = intent.getExtras();
                // EXTRA_CC becomes the user_email parameter, while the first entry of EXTRA_EMAIL
                // becomes the email parameter.
                String userEmail1 = bundle.getString(Intent.EXTRA_CC);

                // Empty when the device is unregistered or the EULA is neither accepted nor
                // skipped; otherwise the raw "hardware_id" extra, which may be null.
                String hardwareID = getHardwareId(bundle);

                // set user email, hardware id, extra text, and locale
                String[] userEmails = bundle.getStringArray(Intent.EXTRA_EMAIL);
                String extraText = getExtraText(bundle);

                String userEmail2 = "";
                //1. check if userEmails is not null
                // 2. if userEmails is not null, check if it has at least one element
                // 3. get the single element, get first element of userEmail only
                if (userEmails != null && userEmails.length > 0) {
                    // Only the first address is sent; any further EXTRA_EMAIL entries are ignored.
                    userEmail2 = userEmails[0];
                }

                // Nulls become empty strings because URLEncoder.encode throws a
                // NullPointerException on a null value.
                if (hardwareID == null) {
                    hardwareID = "";
                }
                // The array may hold a null first element even when its length is positive.
                if (userEmail2 == null) {
                    userEmail2 = "";
                }
                if (userEmail1 == null) {
                    userEmail = "";
                } else {
                    userEmail = userEmail1;
                }

                // Clearing the cache, disk files included, makes the form page come from the
                // server rather than from a stored copy.
                message.clearCache(true);
                // JavaScript must be on for the Send button's submitForm() call and for the form
                // page itself.
                message.getSettings().setJavaScriptEnabled(true);

                // The builder first holds only a log line, then is cleared and reused for the POST
                // body.
                stringBuilder.delete(0, stringBuilder.length());
                stringBuilder.append("feedback_form_links");
                stringBuilder.append(EQUAL);
                stringBuilder.append(optInFormUrl);
                FDL.d(TAG, stringBuilder.toString());

                // save the url we are using for this feedback form request
                // in case of onReceivedHttpError() we need this information
                feedbackFormRequestUrl = optInFormUrl;

                stringBuilder.delete(0, stringBuilder.length());

                // The body starts with an ampersand, e.g.
                // "&email=a%40b.com&locale=en_US&user_email=&hardware_id=&build_type=…&extra_text=…",
                // each user value percent-encoded as UTF-8.
                stringBuilder.append(AMP);
                stringBuilder.append(EMAIL);
                stringBuilder.append(EQUAL);
                stringBuilder.append(URLEncoder.encode(userEmail2, UTF_8));

                stringBuilder.append(AMP);
                stringBuilder.append("locale");
                stringBuilder.append(EQUAL);
                // The locale is appended through its toString form, such as en_US, without URL
                // encoding.
                stringBuilder.append(locale);

                stringBuilder.append(AMP);
                stringBuilder.append(USER_EMAIL);
                stringBuilder.append(EQUAL);
                stringBuilder.append(URLEncoder.encode(userEmail, UTF_8));

                stringBuilder.append(AMP);
                stringBuilder.append("hardware_id");
                stringBuilder.append(EQUAL);
                stringBuilder.append(URLEncoder.encode(hardwareID, UTF_8));

                stringBuilder.append(AMP);
                stringBuilder.append(SERVER_CONFIG_TYPE);
                stringBuilder.append(EQUAL);
                // The build type constant is also appended without encoding.
                stringBuilder.append(BuildConfig.serverConfigType);

                stringBuilder.append(AMP);
                stringBuilder.append(EXTRA_TEXT);
                stringBuilder.append(EQUAL);
                // extraText is the placeholder sentence when the device is unregistered or the
                // EULA is neither accepted nor skipped. A missing EXTRA_TEXT is appended as empty.
                stringBuilder.append(URLEncoder.encode(extraText, UTF_8));
                params = stringBuilder.toString();
                // After encoding, the body is plain ASCII, so the platform's default charset
                // yields the same bytes.
                paramAsBytes = params.getBytes();

                // set up web view client to track status codes
                message.setWebViewClient(new WebViewClient() {
                    private final String LOG_TAG = FeedbackActivity.TAG + "::WebView";
                    private final String ON_RECEIVED_ERROR = "onReceivedError";
                    private final String ON_RECEIVED_ERROR_ = "onReceivedError: ";
                    private final String ON_RECEIVED_HTTP_ERROR = "onReceivedHttpError: ";
                    private final String ON_RECEIVED_SSL_ERROR = "onReceivedSslError";
                    private final String ON_PAGE_FINISHED = "onPageFinished: ";
                    private final String ERROR_CODE = ", errorCode: ";
                    private final String TITLE = " title: ";
                    private final String SUCCESS = "Success";
                    private final String INVALID_TITLE = "invalid title";

                    @SuppressWarnings("deprecation")
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                        try {
                            // A result of -1 means the helper left the URL alone and the default
                            // decision applies; any other value means the helper handled it, so
                            // the WebView does not load it.
                            int overrideResult = WebViewUtil.getInstance().shouldOverrideUrlLoading(FeedbackActivity.this, webView, LOG_TAG, url);
                            if (overrideResult == -1) {
                                boolean result = super.shouldOverrideUrlLoading(webView, url);
                                FDL.d(TAG, "shouldOverrideUrlLoading - result: " + result);
                                return result;
                            }
                            return true;
                        } catch (Exception exc) {
                            // we have a problem
                            Objects.requireNonNull(ExceptionUtil.getInstance());
                            crashlyticsUtil.e(LOG_TAG, "Exception", exc);
                        }
                        // Reached only after an exception, and false lets the WebView load the URL
                        // itself.
                        return false;
                    }

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        // Legacy error path: shows the no-connection message when no network is
                        // available, otherwise the generic message with its code, both reporting
                        // the failing URL.
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        FDL.d(LOG_TAG, ON_RECEIVED_ERROR_ + description + ERROR_CODE + errorCode);
                        if (!NetworkUtil.getInstance().isConnectionAvailable(FeedbackActivity.this)) {
                            // no connection available at all
                            displayFeedbackAlert(R.string.no_data_connection, com.torvetia.odm.utilities.InternalError.getInstance().NO_CONNECTIVITY_ERROR_CODE, failingUrl, false);
                        } else {
                            Objects.requireNonNull(com.torvetia.odm.utilities.InternalError.getInstance());
                            // there is a connection but we have an unknown error code
                            displayFeedbackAlert(R.string.generic_error, " 01000", failingUrl, false);
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        try {
                            // The default implementation forwards main-frame errors to the legacy
                            // overload above, so those still raise the alert while this override
                            // only logs.
                            super.onReceivedError(view, request, error);
                            if (error != null) {
                                FDL.d(LOG_TAG, ON_RECEIVED_ERROR_ + error.getDescription() + ERROR_CODE + error.getErrorCode());
                            } else {
                                FDL.d(LOG_TAG, ON_RECEIVED_ERROR);
                            }
                        } catch (Exception exc) {
                            // we have a problem
                            Objects.requireNonNull(ExceptionUtil.getInstance());
                            crashlyticsUtil.e(LOG_TAG, "Exception", exc);
                        }
                    }

                    /**
                     * Logs the http error and starts watching for a delayed error display
                     */
                    @Override
                    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                        try {
                            int statusCode;
                            // A missing response is reported to watchForError as status -1.
                            if (errorResponse == null) {
                                statusCode = -1;
                                FDL.e(LOG_TAG, ON_RECEIVED_HTTP_ERROR, new Exception());
                            } else {
                                statusCode = errorResponse.getStatusCode();
                                FDL.e(LOG_TAG, ON_RECEIVED_HTTP_ERROR + statusCode + " reason: " + errorResponse.getReasonPhrase(), new Exception());
                            }

                            // HTTP errors never show an alert directly; watchForError decides
                            // whether a delayed one is started.
                            super.onReceivedHttpError(view, request, errorResponse);
                            watchForError(statusCode);
                        } catch (Exception exc) {
                            // we have a problem
                            Objects.requireNonNull(ExceptionUtil.getInstance());
                            crashlyticsUtil.e(LOG_TAG, "Exception", exc);
                        }
                    }

                    @Override
                    public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
                        try {
                            // The default handling cancels the request; the alert then reports the
                            // form request URL, not the URL that failed.
                            FDL.e(LOG_TAG, ON_RECEIVED_SSL_ERROR, new Exception());

                            super.onReceivedSslError(webView, handler, error);
                            if (!NetworkUtil.getInstance().isConnectionAvailable(FeedbackActivity.this)) {
                                // no connection available at all
                                displayFeedbackAlert(R.string.no_data_connection, com.torvetia.odm.utilities.InternalError.getInstance().NO_CONNECTIVITY_ERROR_CODE, feedbackFormRequestUrl, true);
                            } else {
                                Objects.requireNonNull(com.torvetia.odm.utilities.InternalError.getInstance());
                                // there is a connection but we got a SSL error
                                displayFeedbackAlert(R.string.generic_error, " 03000", feedbackFormRequestUrl, true);
                            }
                        } catch (Exception exc) {
                            // we have a problem
                            Objects.requireNonNull(ExceptionUtil.getInstance());
                            crashlyticsUtil.e(LOG_TAG, "Exception", exc);
                        }
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        try {
                            super.onPageFinished(view, url);

                            StringBuilder stringBuilder = new StringBuilder();

                            // The page title drives every branch below: empty or URL-like means
                            // error, "Success" means the result page.
                            String title = view.getTitle();
                            stringBuilder.append(ON_PAGE_FINISHED);
                            stringBuilder.append(url);
                            stringBuilder.append(TITLE);
                            stringBuilder.append(title);
                            FDL.d(LOG_TAG, stringBuilder.toString());

                            if ((url != null) && (url.compareTo(ABOUT_BLANK) != 0) && ((title == null) || (title.isEmpty()) || (title.compareTo(url) == 0))) {
                                stringBuilder.delete(0, stringBuilder.length());
                                FDL.d(LOG_TAG, stringBuilder.append(ON_PAGE_FINISHED).append(INVALID_TITLE).toString());
                                // we have an error
                                Objects.requireNonNull(com.torvetia.odm.utilities.InternalError.getInstance());
                                displayFeedbackAlert(R.string.generic_error, " 00001", url, false);
                            } else {
                                // Exactly "Success" marks the result page; any other title is not
                                // the result page.
                                boolean isResultPage = title != null && title.compareTo(SUCCESS) == 0;
                                if ((url != null) && isResultPage) {
                                    stringBuilder.delete(0, stringBuilder.length());
                                    String message = stringBuilder.append(ON_PAGE_FINISHED).append(SUBMISSION_SUCCES_LOADED).toString();
                                    FDL.d(LOG_TAG, message);

                                    // signal the delay runnable that a page finished loading successfully
                                    awsErrorDelayRunnable.pageFinishedLoadingSuccessfully = true;

                                    // Buttons change to Close only when a dialog was actually
                                    // dismissed; with no open dialog the current buttons stay.
                                    if (dialogUtil.dismissOpenDialog(progressDialog, message)) {
                                        FDL.d(LOG_TAG, PROGRESS_DIALOG_DISMISS);
                                        progressDialog = null;
                                        switchButtons(false);
                                        mCloseButton.setText(eulaUtil.getString(FeedbackActivity.this, R.string.close));
                                    }

                                    // Cleared on the result page whether or not a dialog was open.
                                    submitFormInProgress = false;
                                } else if (url != null && url.startsWith(optInFormUrl) && !isResultPage) {
                                    // The form page itself, recognised by the URL prefix; during a
                                    // submission the dialog stays up because the result page is
                                    // still expected.
                                    stringBuilder.delete(0, stringBuilder.length());
                                    String message = stringBuilder.append(ON_PAGE_FINISHED).append(FORM_LOADED).toString();
                                    FDL.d(LOG_TAG, message);

                                    // signal the delay runnable that a page finished loading successfully
                                    awsErrorDelayRunnable.pageFinishedLoadingSuccessfully = true;

                                    formWasLoadedBefore = true;
                                    // The short-circuit skips dismissDialog entirely while a
                                    // submission runs.
                                    if (!submitFormInProgress && dialogUtil.dismissOpenDialog(progressDialog, message)) {
                                        FDL.d(LOG_TAG, PROGRESS_DIALOG_DISMISS);
                                        progressDialog = null;
                                        switchButtons(true);
                                    }
                                } else {
                                    // Any other finished page is treated as the cancel page: only
                                    // Close is shown, labelled with the cancel text, and the
                                    // progress dialog is left as it is.
                                    stringBuilder.delete(0, stringBuilder.length());
                                    FDL.d(LOG_TAG, stringBuilder.append(ON_PAGE_FINISHED).append(CANCEL_LOADED).toString());

                                    // signal the delay runnable that a page finished loading successfully
                                    awsErrorDelayRunnable.pageFinishedLoadingSuccessfully = true;

                                    switchButtons(false);
                                    mCloseButton.setText(eulaUtil.getString(FeedbackActivity.this, R.string.cancel));
                                }
                            }
                        } catch (Exception exc) {
                            // we have a problem
                            Objects.requireNonNull(ExceptionUtil.getInstance());
                            crashlyticsUtil.e(LOG_TAG, "Exception", exc);
                        }
                    }
                });
            }

            // Runs whether or not the body was rebuilt above, so a repeated intent reposts the
            // stored body to the stored URL.
            load(message);

        } catch (Exception exc) {
            // we have a problem
            Objects.requireNonNull(ExceptionUtil.getInstance());
            FDL.w(TAG, "Exception", exc);
        }
    }

    private void load(final WebView webview) {

        // The dialog appears before loading so the onPageFinished branches have something to
        // dismiss.
        displayProgressDialog();

        // Loads about:blank first to replace the current page before posting.
        webview.loadUrl(ABOUT_BLANK);
        webview.postUrl(feedbackFormRequestUrl, paramAsBytes);
    }

    // Creates the dialog on first use, reshows an existing hidden one, and does nothing when it is
    // already visible, so repeated calls never stack dialogs.
    private void displayProgressDialog() {
        if (progressDialog == null) {
            FDL.d(TAG, PROGRESS_DIALOG_SHOW);
            progressDialog = dialogUtil.displayProgressDialog(FeedbackActivity.this);
        } else if (!progressDialog.isShowing()) {
            FDL.d(TAG, PROGRESS_DIALOG_SHOW_EXISTING);
            progressDialog.show();
        } else {
            FDL.d(TAG, PROGRESS_DIALOG_ALREADY_SHOWING);
        }
    }

    /**
     * Rest of implementation of Activity
     */
    @Override
    protected void onResume() {
        super.onResume();
        Objects.requireNonNull(androidConstants);
        FDL.d(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Objects.requireNonNull(androidConstants);
        FDL.d(TAG, "onPause");
    }

    @Override
    protected void onStop() {
        Objects.requireNonNull(androidConstants);
        FDL.d(TAG, "onStop");
        super.onStop();

        // Both onStop and onDestroy report to the application singleton that this activity has
        // gone to the background.
        NielsenMobileApp.getInstance().notifyBackground(FeedbackActivity.this);
    }

    @Override
    protected void onDestroy() {
        // Dialogs are closed before super.onDestroy so no window stays attached to the finishing
        // activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        super.onDestroy();
        Objects.requireNonNull(androidConstants);
        FDL.d(TAG, "onDestroy");

        NielsenMobileApp.getInstance().notifyBackground(FeedbackActivity.this);
    }

    // Sends the JSON object, pretty-printed with an indent of 4, to the locale's "feedback_links"
    // URL and logs only the response code; the network I/O runs on the caller's thread, so it must
    // not be called from the main thread.
    private void postData(JSONObject jsonObject) {
        FDL.d(TAG, POST_DATA);
        HttpURLConnection urlConnection;
        OutputStream outputStream = null;

        try {
            LinkUtils linkUtils = LinkUtils.getInstance();
            String url = linkUtils.selectLink(FeedbackActivity.this, "feedback_links", eulaUtil.getLocale(FeedbackActivity.this, false), true);
            FDL.d(TAG, "feedback_links" + EQUAL + url);
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            if (urlConnection != null) {
                urlConnection.setDoInput(true);
                // Enabling output makes HttpURLConnection send the request as a POST.
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
                outputStream = urlConnection.getOutputStream();
                outputStream.write(jsonObject.toString(4).getBytes(UTF_8));
                outputStream.flush();

                // Reading the response code waits for the server's reply after the body has been
                // written.
                FDL.d(TAG, RESPONSE_CODE + urlConnection.getResponseCode());
            }
        } catch (IOException exc) {
            // we have a problem
            Objects.requireNonNull(ExceptionUtil.getInstance());
            crashlyticsUtil.e(TAG, "Exception", exc);
        } catch (Exception exc) {
            // we have a problem
            Objects.requireNonNull(ExceptionUtil.getInstance());
            crashlyticsUtil.e(TAG, "Exception", exc);
        } finally {
            // The stream is closed in every outcome; a failure while closing is only logged.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception exc) {
                // we have a problem
                Objects.requireNonNull(ExceptionUtil.getInstance());
                crashlyticsUtil.e(TAG, "Exception", exc);
            }
        }
    }

    @Override
    public void onBackPressed() {
        Objects.requireNonNull(androidConstants);
        FDL.d(TAG, "onBackPressed");

        // report to caller that the user canceled the form
        setResult(RESULT_CANCELED);
        // finish() after setResult, so the caller receives RESULT_CANCELED whether the user
        // pressed Back, Close, Cancel or an alert's OK.
        finish();
    }

    // Shows at most one alert at a time; a second call while one is visible is dropped, and the
    // last two arguments only appear in a log line, if at all.
    public void displayFeedbackAlert(int messageId, final String errorCode, final String onPageFinishedUrl, final boolean onHTTPOrSSLError) {
        if ((mAlertDialog != null) && mAlertDialog.isShowing()) {
            FDL.d(TAG, ALREADY_SHOWING_DIALOG);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(FeedbackActivity.this, R.style.DialogStyle));

        builder.setPositiveButton(eulaUtil.getString(FeedbackActivity.this, R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                FDL.d(TAG, "onClick " + onPageFinishedUrl);
                dialog.dismiss();
                onBackPressed();
            }
        });

        // The code is appended directly to the localised text, e.g. the generic error text
        // followed by " 01000".
        builder.setMessage(eulaUtil.getString(FeedbackActivity.this, messageId) + errorCode);
        mAlertDialog = builder.create();

        // The OK button dismisses the alert and then ends the activity, so every load error closes
        // the feedback screen.
        dialogUtil.showDialog(FeedbackActivity.this, mAlertDialog);
    }

    /**
     * Starts the delayed error display unless a page already finished loading or the delay is already running
     */
    public void watchForError(final int statusCode) {
        // first if page was already successfully loaded: ignore
        if (awsErrorDelayRunnable.pageFinishedLoadingSuccessfully || awsErrorDelayRunnable.running) {
            // Returns without starting a thread when a page has already finished or the runnable
            // is already running, so at most one delayed error is pending.
            Objects.requireNonNull(awsErrorDelayRunnable);
            FDL.w(TAG, "watchForError");
            return;
        }

        // The error records the form request URL and the HTTP status, -1 when no response was
        // available, before the thread starts.
        awsErrorDelayRunnable.emmError = new FeedbackError(FeedbackActivity.this, feedbackFormRequestUrl, statusCode);
        NielsenThreadFactory.getInstance().getInstance(awsErrorDelayRunnable, AWS_ERROR_DELAY_RUNNABLE).start();
    }

    // Hides the hardware id by returning an empty string when the stored meter state converts to
    // the unregistered state or the EULA is neither accepted nor skipped; otherwise returns the
    // extra, which may be null.
    public String getHardwareId(final Bundle bundle) {
        Objects.requireNonNull(MeterSdkNames.getInstance());
        int deviceRegistrationState = MeterSdkParams.getInstance().getIntPref(FeedbackActivity.this, "meter_state");
        MeterSdkState actualDeviceRegistrationState = MeterSdkState.convert(deviceRegistrationState);
        boolean result = EulaUtil.getInstance().isEulaAcceptedOrSkipped(FeedbackActivity.this);
        if ((actualDeviceRegistrationState == MeterSdkState.ODM_METER_STATE_UNREGISTER) || !result) {
            return "";
        }
        return bundle.getString("hardware_id");
    }

    // Same gate as getHardwareId, returning the fixed placeholder sentence instead of an empty
    // string; an allowed but absent EXTRA_TEXT yields "".
    public String getExtraText(final Bundle bundle) {
        Objects.requireNonNull(MeterSdkNames.getInstance());
        int deviceRegistrationState = MeterSdkParams.getInstance().getIntPref(FeedbackActivity.this, "meter_state");
        MeterSdkState actualDeviceRegistrationState = MeterSdkState.convert(deviceRegistrationState);
        boolean result = EulaUtil.getInstance().isEulaAcceptedOrSkipped(FeedbackActivity.this);
        if ((actualDeviceRegistrationState == MeterSdkState.ODM_METER_STATE_UNREGISTER) || !result) {
            return NO_EXTRA_TEXT;
        }
        return bundle.getString(Intent.EXTRA_TEXT, "");
    }

    // true shows Send and Cancel with Close hidden; false shows only Close.
    private void switchButtons(final boolean sendCancel) {
        if (sendCancel) {
            mCloseButton.setVisibility(View.GONE);
            mCancelButton.setVisibility(View.VISIBLE);
            mSendButton.setVisibility(View.VISIBLE);
        } else {
            mCancelButton.setVisibility(View.GONE);
            mSendButton.setVisibility(View.GONE);
            mCloseButton.setVisibility(View.VISIBLE);
        }
    }
}
