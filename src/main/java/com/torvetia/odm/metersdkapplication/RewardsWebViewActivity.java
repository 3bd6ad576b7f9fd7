/*
 * Shows a rewards web page in a WebView, with a progress dialog while it loads and an alert when a
 * load fails with no network connection. onCreate picks the locale-specific rewards URL into
 * rewardsRequestUrl and then calls handleIntent, which enables JavaScript, installs a
 * WebViewClient and calls load; onNewIntent runs handleIntent again. load shows the shared
 * progressDialog, and the client's onPageFinished dismisses it once a page with a usable title
 * finishes. Connection errors go through displayRewardsAlert, whose OK button, like the close
 * button, ends in onBackPressed, which finishes the activity with RESULT_CANCELED.
 */
package com.torvetia.odm.metersdkapplication;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.torvetia.meter.eula.EulaUtil;
import com.torvetia.odm.R;
import com.torvetia.odm.metersdkapplication.app.NielsenMobileApp;
import com.torvetia.odm.metersdkapplication.error.DelayErrorRunnable;
import com.torvetia.odm.utilities.DialogUtil;
import com.torvetia.odm.utilities.InternalError;
import com.torvetia.odm.utilities.WebViewUtil;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.links.LinkUtils;
import nielsen.metersdk.utilities.AndroidConstants;
import nielsen.metersdk.utilities.CommonStrings;
import nielsen.metersdk.utilities.CrashlyticsUtil;
import nielsen.metersdk.utilities.NetworkUtil;

/**
 * Keeps at most one progress dialog and one alert dialog at a time; onDestroy dismisses whichever
 * of them is still showing.
 */
public class RewardsWebViewActivity extends Activity
{
    private static final String NMS_TAG = "NMS:RewardsWebViewActivity";

    private final CrashlyticsUtil       crashlyticsUtil         = CrashlyticsUtil.getInstance();
    private final AndroidConstants      androidConstants        = AndroidConstants.getInstance();
    private final DialogUtil            dialogUtil              = DialogUtil.getInstance();
    private final EulaUtil              eulaUtil                = EulaUtil.getInstance();
    private final CommonStrings         commonStrings           = CommonStrings.getInstance();
    private final LinkUtils             linkUtils               = LinkUtils.getInstance();
    /**
     * Only its pageFinishedLoadingSuccessfully flag is touched here; onPageFinished sets it to
     * true after it dismisses the progress dialog.
     */
    private final DelayErrorRunnable    awsErrorDelayRunnable   = new DelayErrorRunnable();
    /**
     * Set once in onCreate before handleIntent runs, because load reads it. The SSL error path
     * also passes it to displayRewardsAlert.
     */
    private String                      rewardsRequestUrl;
    /**
     * Remembered so that displayRewardsAlert can refuse to stack a second alert, and so that
     * onDestroy can dismiss one left open.
     */
    private AlertDialog                 mAlertDialog;

    /**
     * onPageFinished compares against this so that a blank page does not fall into the
     * invalid-title branch.
     */
    private final String ABOUT_BLANK                    = "about:blank";
    private final String PROGRESS_DIALOG_ALREADY_SHOWING= "progress dialog already showing";
    private final String PROGRESS_DIALOG_SHOW           = "progress dialog show";
    private final String PROGRESS_DIALOG_SHOW_EXISTING  = "progress dialog show existing";
    private final String PROGRESS_DIALOG_DISMISS        = "progress dialog dismiss";
    private final String SUBMISSION_SUCCES_LOADED       = "submission result page loaded successfully";
    private final String CANCEL_LOADED                  = "cancel page loaded";

    private final String ALREADY_SHOWING_DIALOG         = "displayRewardsAlert - already showing dialog";

    /**
     * Shared by the close button; back and close then behave the same, returning RESULT_CANCELED.
     */
    final View.OnClickListener backOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try{
                onBackPressed();
            }
            catch(Exception e)
            {
                nielsen.metersdk.fdl.FDL.e(NMS_TAG, "Exception", e);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            FDL.d(NMS_TAG, "onCreate");
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_rewards);

            crashlyticsUtil.onCreate(this);

            TextView titleTextView = (TextView) findViewById(R.id.title);
            // Labels come from eulaUtil.getString with this context rather than from plain
            // resources, so the text follows the locale eulaUtil applies.
            titleTextView.setText(eulaUtil.getString(this,R.string.nielsen_mobile_panel));

            TextView closeTextView = (TextView) findViewById(R.id.close_button);
            closeTextView.setText(eulaUtil.getString(this,R.string.close));

            // The URL is picked from the "rewards_links" set for the current locale. It has to be
            // set before handleIntent, because load reads this field as soon as handleIntent runs.
            rewardsRequestUrl = LinkUtils.getInstance().selectLink(this,"rewards_links", eulaUtil.getLocale(this,false),true);

            // handleIntent catches its own exceptions, so a failed WebView setup still lets the
            // close button be wired below.
            handleIntent(getIntent());

            // This is the same view as closeTextView above, cast to Button; Button extends
            // TextView, so both casts work on one widget.
            Button m = (Button) findViewById(R.id.close_button);
            m.setOnClickListener(backOnClickListener);
        }
        catch(Exception e)
        {
            nielsen.metersdk.fdl.FDL.e(NMS_TAG, "Exception", e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        try
        {
            FDL.d(NMS_TAG, "onNewIntent(): intent =" + intent);
            // Replaces the stored intent so that a later getIntent returns this one rather than
            // the launch intent.
            setIntent(intent);
            // Installs a fresh client and reloads rewardsRequestUrl; the intent's contents are not
            // read.
            handleIntent(intent);
        }
        catch(Exception e)
        {
            nielsen.metersdk.fdl.FDL.e(NMS_TAG, "Exception", e);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void handleIntent(Intent intent)
    {
        try
        {
            // The content's view named message is the WebView; each call replaces its client with
            // a new one.
            final WebView webView = (WebView) findViewById(R.id.message);
            webView.getSettings().setJavaScriptEnabled(true);

            // The client handles every page event for this activity: error callbacks may show the
            // no-connection alert, and onPageFinished closes the progress dialog.
            final WebViewClient webViewClient = new WebViewClient()
            {
                private final String LOG_TAG            = NMS_TAG + "::WebView";

                private final String ON_RECEIVED_ERROR  = "onReceivedError";
                private final String ON_RECEIVED_ERROR_ = "onReceivedError: ";
                private final String ON_RECEIVED_HTTP_ERROR     = "onReceivedHttpError: ";
                private final String ON_RECEIVED_SSL_ERROR      = "onReceivedSslError";
                private final String ON_PAGE_FINISHED           = "onPageFinished: ";

                private final String ERROR_CODE                 = ", errorCode: ";
                private final String TITLE                      = " title: ";
                private final String INVALID_TITLE              = "invalid title";
                
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    WebViewUtil webViewUtil = WebViewUtil.getInstance();
                    // Returns the default result unchanged, so WebView itself decides whether to
                    // load the URL; the call only adds logging.
                    boolean returnValue = super.shouldOverrideUrlLoading(view, url);
                    FDL.d(NMS_TAG, "shouldOverrideUrlLoading - result: " + returnValue);
                   return returnValue;
                }
    
                // Older callback, invoked on API levels before 23. The alert is shown only when
                // the device has no connection; other errors are logged and the progress dialog
                // stays up.
                @SuppressWarnings("deprecation")
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
                {   
                    super.onReceivedError(view, errorCode, description, failingUrl); 
    
                    FDL.d(LOG_TAG, ON_RECEIVED_ERROR_ + description + ERROR_CODE + errorCode);
                    if (!NetworkUtil.getInstance().isConnectionAvailable(RewardsWebViewActivity.this))
                    {
                        // The alert message is the localized no-connection text with the
                        // no-connectivity code appended, and failingUrl is passed along only for
                        // logging on click.
                        displayRewardsAlert(R.string.no_data_connection, InternalError.getInstance().NO_CONNECTIVITY_ERROR_CODE, failingUrl, false);
                    } 
                }
                
                // On API 23 and above this overload is called instead. The framework's default
                // implementation forwards main-frame errors to the older overload above, so the
                // super call is what lets those errors reach the no-connection check.
                @TargetApi(android.os.Build.VERSION_CODES.M)
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
                {    
                    try
                    {
                        super.onReceivedError(view, request, error);
                        // error is checked before its description and code are read; when it is
                        // null only the plain tag is logged.
                        if (error != null)
                        { 
                            FDL.d(LOG_TAG, ON_RECEIVED_ERROR_ + error.getDescription() + ERROR_CODE + error.getErrorCode());
                        }
                        else
                        {
                            FDL.d(LOG_TAG, ON_RECEIVED_ERROR); 
                        }
                    }
                    catch (Exception e)
                    {
                        crashlyticsUtil.e(LOG_TAG, "Exception", e);
                    } 
                }
                
                // Only logs the status and reason; an HTTP error shows no alert and leaves the
                // progress dialog as it is.
                @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
                {    
                    try
                    {   
                        if (errorResponse == null)
                        {
                            // A new Exception is passed only so the log entry carries a stack
                            // trace; nothing is thrown.
                            FDL.e(LOG_TAG, ON_RECEIVED_HTTP_ERROR, new Exception());
                        }
                        else
                        { 
                            int statusCode = errorResponse.getStatusCode();
                            FDL.e(LOG_TAG, ON_RECEIVED_HTTP_ERROR + 
                                    statusCode + " reason: " + errorResponse.getReasonPhrase(),
                                    new Exception());
                        }
                        // Super runs after logging, so a failure inside the default handler is
                        // still preceded by the logged status.
                        super.onReceivedHttpError(view, request, errorResponse); 
                    }
                    catch (Exception e)
                    {
                        crashlyticsUtil.e(LOG_TAG, "Exception", e);
                    }
                }
    
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
                {    
                    try
                    { 
                        FDL.e(LOG_TAG, ON_RECEIVED_SSL_ERROR, new Exception());
                        // The default WebViewClient behavior cancels the load, so a page with a
                        // certificate error is never shown.
                        super.onReceivedSslError(view, handler, error);
                        // The alert is shown only when the device is offline; an SSL error on a
                        // working connection is just logged.
                        if (!NetworkUtil.getInstance().isConnectionAvailable(RewardsWebViewActivity.this))
                        {
                            displayRewardsAlert(R.string.no_data_connection, InternalError.getInstance().NO_CONNECTIVITY_ERROR_CODE, rewardsRequestUrl, true);
                        }
                    }
                    catch (Exception e)
                    {
                        crashlyticsUtil.e(LOG_TAG, "Exception", e);
                    }
                }
    
                @Override
                public void onPageFinished(WebView view, String url)
                {   
                    try
                    {  
                        super.onPageFinished(view, url);
    
                        StringBuilder stringBuilder = new StringBuilder();
                        String title = view.getTitle();
    
                        stringBuilder.append(ON_PAGE_FINISHED).append(url).append(TITLE).append(title);
                        FDL.d(LOG_TAG, stringBuilder.toString());
                        if (url != null && url.compareTo(ABOUT_BLANK) != 0 && (title == null || title.isEmpty() ||  title.compareTo(url) == 0))
                        { 
                            stringBuilder.delete(0, stringBuilder.length());
                            FDL.d(LOG_TAG, stringBuilder.append(ON_PAGE_FINISHED).append(INVALID_TITLE).toString());
                        }
                        else
                        {
                            // The builder is not cleared first, so this message follows the
                            // earlier "onPageFinished: url title:" text in the same string.
                            String logMessage = stringBuilder.append(ON_PAGE_FINISHED).append(SUBMISSION_SUCCES_LOADED).toString();
                            // The dialog is dismissed through dialogUtil, which returns whether it
                            // did so; only then is the field cleared and the load marked
                            // successful.
                            if (dialogUtil.dismissOpenDialog(progressDialog, logMessage))
                            { 
                                FDL.d(LOG_TAG, PROGRESS_DIALOG_DISMISS);
                                // Cleared so that the next load makes displayProgressDialog build
                                // a new dialog instead of reusing the dismissed one.
                                progressDialog = null;
        
                                FDL.d(LOG_TAG, stringBuilder.append(ON_PAGE_FINISHED).append(CANCEL_LOADED).toString());
                                awsErrorDelayRunnable.pageFinishedLoadingSuccessfully = true;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        crashlyticsUtil.e(LOG_TAG, "Exception", e);
                    } 
                } 
            };
    
            // Set WebView client.
            webView.setWebViewClient(webViewClient);
    
            load(webView);
        }
        catch (Exception e)
        {
            nielsen.metersdk.fdl.FDL.w(NMS_TAG, "Exception", e);
        }
    }

    /**
     * Shared between load, onPageFinished and onDestroy; null means no dialog has been made since
     * the last successful page finish.
     */
    private ProgressDialog progressDialog = null;
    
    private void load(final WebView webView)
    {  
        // The dialog is shown before loadUrl, so a fast onPageFinished always has a dialog to
        // dismiss.
        displayProgressDialog();
        webView.loadUrl(rewardsRequestUrl);
    }
    
    /**
     * Handles three states: no dialog yet, where it builds one; an existing hidden dialog, where
     * it shows it again; and one already showing, where it only logs, so repeated loads never
     * stack dialogs.
     */
    private void displayProgressDialog()
    {
        if (progressDialog == null)
        { 
            FDL.d(NMS_TAG, PROGRESS_DIALOG_SHOW);
            progressDialog = dialogUtil.displayProgressDialog(this);
        }
        else
        {
            if (!progressDialog.isShowing())
            {
                FDL.d(NMS_TAG, PROGRESS_DIALOG_SHOW_EXISTING);
                progressDialog.show();
            }
            else
            {
                FDL.d(NMS_TAG, PROGRESS_DIALOG_ALREADY_SHOWING);
            }
        }
    }

    @Override
    protected void onResume()
    {
        try
        {
            super.onResume();
            FDL.d(NMS_TAG, "onResume");
        }
        catch(Exception e)
        {
            nielsen.metersdk.fdl.FDL.e(NMS_TAG, "Exception", e);
        }
    }

    @Override
    protected void onPause()
    {
        try
        {
            super.onPause();
            FDL.d(NMS_TAG, "onPause");
        }
        catch(Exception e)
        {
            nielsen.metersdk.fdl.FDL.e(NMS_TAG, "Exception", e);
        }
    }

    @Override
    protected void onStop()
    {
        try
        {
            FDL.d(NMS_TAG, "onStop");
            super.onStop();

            // getInstance may return null, so it is checked first; the app is told this activity
            // moved to the background.
            NielsenMobileApp instance = NielsenMobileApp.getInstance();
            if (instance != null)
            {
                instance.notifyBackground(this);
            }
        }
        catch(Exception e)
        {
            nielsen.metersdk.fdl.FDL.e(NMS_TAG, "Exception", e);
        }
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            // Both dialogs are dismissed before super.onDestroy, because a dialog still showing
            // when the activity's window goes away is reported as a leaked window.
            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
            if (mAlertDialog != null && mAlertDialog.isShowing())
            {
                mAlertDialog.dismiss();
            }
            super.onDestroy();
            FDL.d(NMS_TAG, "onDestroy");

            NielsenMobileApp instance = NielsenMobileApp.getInstance();
            if (instance != null)
            {
                // This is called here as well as in onStop, so the app receives the background
                // notice on either path.
                instance.notifyBackground(this);
            }
        }
        catch(Exception e)
        {
            nielsen.metersdk.fdl.FDL.e(NMS_TAG, "Exception", e);
        }
    }

    @Override
    public void onBackPressed()
    {
        try
        {
            FDL.d(NMS_TAG, "onBackPressed");
            // The caller always receives RESULT_CANCELED, whether the exit came from back, the
            // close button or the alert's OK.
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        catch(Exception e)
        {
            nielsen.metersdk.fdl.FDL.e(NMS_TAG, "Exception", e);
        }
    }

    /**
     * Builds a one-button alert whose text is the localized message with errorCode appended. The
     * OK button dismisses the alert and leaves the activity. onPageFinishedUrl is used only in the
     * click log.
     */
    public void displayRewardsAlert(int messageId, final String errorCode, final String onPageFinishedUrl, final boolean onHTTPOrSSLError)
    {
        // Guards against duplicates: a second error while the alert is still showing is only
        // logged, so error callbacks that fire many times still show one alert.
        if (mAlertDialog != null && mAlertDialog.isShowing())
        {
            FDL.d(NMS_TAG, ALREADY_SHOWING_DIALOG);
        }
        else
        {
            // The builder is wrapped in the DialogStyle theme so the alert takes that style rather
            // than the activity's default theme.
            AlertDialog.Builder concentAlertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogStyle));
            concentAlertDialog.setPositiveButton(eulaUtil.getString(this,R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, final int id)
                {
                    FDL.d(NMS_TAG, "onClick " + onPageFinishedUrl);
                    dialog.dismiss();
    
                    // Dismissing alone would leave an empty or failed page open, so the activity
                    // is finished right after.
                    onBackPressed();
                }
            });

            concentAlertDialog.setMessage(eulaUtil.getString(this,messageId) + errorCode);

            // Kept in the field before it is shown, so the duplicate check and onDestroy see it
            // while it is on screen.
            mAlertDialog = concentAlertDialog.create();
            dialogUtil.showDialog(this, mAlertDialog);
        }
    }
}
