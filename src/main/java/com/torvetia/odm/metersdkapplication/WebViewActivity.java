/*
 * Shows a web page whose address arrives as the "url" extra of the starting or a later intent, and
 * keeps Back inside the page history for a while. onCreate and onNewIntent both hand the intent to
 * handleIntent, which blanks the view, configures it, installs a WebViewClient and loads the page.
 * That client sends link taps to WebViewUtil and counts the in-view navigations in historyDepth.
 * onBackPressed reads the same counter to choose between stepping back in the WebView and closing
 * the activity. The url and historyDepth fields are shared by all three paths, and each new URL
 * resets them.
 */
package com.torvetia.odm.metersdkapplication;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.torvetia.meter.eula.EulaUtil;
import com.torvetia.odm.R;
import com.torvetia.odm.utilities.FontUtil;
import com.torvetia.odm.utilities.WebViewUtil;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.AndroidConstants;
import nielsen.metersdk.utilities.CommonStrings;
import nielsen.metersdk.utilities.CrashlyticsUtil;
import nielsen.metersdk.utilities.MeterSdkParams;

public class WebViewActivity extends Activity
{
	private final static  String TAG = "NMS:WebViewActivity";

	private final CrashlyticsUtil crashlyticsUtil = CrashlyticsUtil.getInstance();
	private final AndroidConstants androidConstants = AndroidConstants.getInstance();
	private final CommonStrings commonStrings = CommonStrings.getInstance();
	private final String ABOUT_BLANK = "about:blank";
	private final String DEPTH = "depth: ";
	private String url;
	/**
	 * Starts at -1 and is reset to -1 for each new URL; it only rises when WebViewUtil reports
	 * result 2 and only falls when Back steps the view back.
	 */
	private int historyDepth = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		FDL.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		// The title view gets the primary font and a localized title before any page loads, so it
		// is set up even when the intent carries no URL.
		final TextView titleView = (TextView) findViewById(R.id.title);
		String appName = MeterSdkParams.getInstance().getStringPref(this,
				"x-odm-business-unit",
				MeterSdk.getBusinessUnit(this));
		appName.compareToIgnoreCase("NPM");
		FontUtil.getInstance(this).setFontToText(titleView, FontUtil.FontType.PRIMARY);

		titleView.setText(EulaUtil.getInstance().getString(this, R.string.nielsen_mobile_panel));

		// Also runs on a recreated activity, so the page is reloaded from the intent's extras
		// rather than restored from saved state.
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		FDL.d(TAG, "onNewIntent(): intent =" + intent);
		// Storing the new intent keeps a later getIntent() from returning the one that first
		// started the activity.
		setIntent(intent);
		handleIntent(intent);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void handleIntent(Intent intent)
	{
		try
		{
			final StringBuilder stringBuilder = new StringBuilder();
			final WebView webView = (WebView) findViewById(R.id.message);
			// Blanking first means the previous page is never left on screen: if the extras are
			// missing (getExtras() then returns null and getString throws into the catch below) or
			// lack "url", the view stays blank.
			webView.loadUrl(ABOUT_BLANK);
			Bundle bundle = intent.getExtras();
			String newUrl = bundle.getString("url");
			FDL.d(TAG, newUrl);
			if (newUrl != null)
			{
				webView.clearCache(true);
				webView.getSettings().setJavaScriptEnabled(true);
				stringBuilder.delete(0, stringBuilder.length());
				url = newUrl;
				// The counter is reset to the start so that back presses on the new page cannot
				// walk into the old page's history.
				historyDepth = -1;
				webView.setWebViewClient(new WebViewClient()
				{
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url)
					{
						try
						{
							// The URL string passed here is the one being navigated to, not the
							// activity's url field, which it shadows.
							int result = WebViewUtil.getInstance().shouldOverrideUrlLoading(WebViewActivity.this, view, LOG_TAG, url);
							// 2: a web page was loaded in this view, -1: let the system decide
							if (result == 2)
							{
								historyDepth++;
								FDL.d(LOG_TAG, DEPTH + historyDepth);
							}
							// Only -1 falls back to the default behaviour, which lets the WebView
							// load the URL; every other result returns true, so the view does not
							// load it itself.
							if (result == -1)
							{
								boolean handled = super.shouldOverrideUrlLoading(view, url);
								FDL.d(TAG, "shouldOverrideUrlLoading - result: " + handled);
								return handled;
							}
							else
							{
								return true;
							}
						}
						catch (Exception exception)
						{
							crashlyticsUtil.e(LOG_TAG, "Exception", exception);
							// Returning false after a failure lets the WebView load the URL
							// itself.
							return false;
						}
					}
					
					// Anonymous-class fields are set when the client is constructed, so they are
					// ready before any callback that uses them, despite being declared below the
					// first one.
					final String LOG_TAG = TAG + "::WebView";
					final String ON_PAGE_FINISHED = "onPageFinished: ";
					final String ERROR_CODE = ", errorCode: ";
					final String TITLE = " title: ";
					final String ON_RECEIVED_ERROR = "onReceivedError";
					final String ON_RECEIVED_ERROR_ = "onReceivedError: ";
					final String ON_RECEIVED_HTTP_ERROR = "onReceivedHttpError: ";
					final String ON_RECEIVED_SSL_ERROR = "onReceivedSslError";
					

					// Older platform versions call this two-argument form; newer ones call the
					// request-based form below. Both only log after the base class runs.
					@Override
					public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) 
					{
						super.onReceivedError(webView, errorCode, description, failingUrl);
						FDL.d(LOG_TAG, ON_RECEIVED_ERROR_ + description + ERROR_CODE + errorCode);
					} 
					@Override
					public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error)
					{
						try {
							super.onReceivedError(webView, request, error);
							if (error != null)
							{
								FDL.d(LOG_TAG, ON_RECEIVED_ERROR_ + error.getDescription() + ERROR_CODE + error.getErrorCode());
							}
							else
							{
								FDL.d(LOG_TAG, ON_RECEIVED_ERROR);
							}
						}
						catch (Exception exception)
						{
							crashlyticsUtil.e(LOG_TAG, "Exception", exception);
						}
					} 
					@Override
					public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse)
					{
						try {
							if (errorResponse == null)
							{
								FDL.d(LOG_TAG, ON_RECEIVED_HTTP_ERROR);
							}
							else
							{
								int statusCode = errorResponse.getStatusCode();
								FDL.d(LOG_TAG, ON_RECEIVED_HTTP_ERROR + statusCode + " reason: " + errorResponse.getReasonPhrase());
							}
							// Logs before the base call, so the status and reason are recorded
							// even if the base class throws.
							super.onReceivedHttpError(webView, request, errorResponse);
						}
						catch (Exception exception)
						{
							crashlyticsUtil.e(LOG_TAG, "Exception", exception);
						}
					}
					@Override
					public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error)
					{
						try {
							FDL.d(LOG_TAG, ON_RECEIVED_SSL_ERROR);
							// The base WebViewClient cancels the load on an SSL error, so a page
							// with a certificate problem is not shown.
							super.onReceivedSslError(webView, handler, error);
						}
						catch (Exception exception)
						{
							crashlyticsUtil.e(LOG_TAG, "Exception", exception);
						}
					}

					@Override
					public void onPageFinished(WebView webView, String url)
					{
						try
						{
							super.onPageFinished(webView, url);
							FDL.d(LOG_TAG, ON_PAGE_FINISHED + url + TITLE + webView.getTitle());
						}
						catch (Exception exception)
						{
							crashlyticsUtil.e(LOG_TAG, "Exception", exception);
						}
					}
				});
				webView.loadUrl(url);
			}
		}
		catch (Exception exception) 
		{
			FDL.w(TAG, "Exception", exception);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		FDL.d(TAG, "onResume");
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		FDL.d(TAG, "onPause");
	}

	@Override
	protected void onStop()
	{
		FDL.d(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		FDL.d(TAG, "onDestroy");
	}

	@Override
	public void onBackPressed() {
		FDL.d(TAG, "onBackPressed");

		WebView webView = (WebView) findViewById(R.id.message);

		// Trace: the counter starts at -1, so the view only steps back once WebViewUtil has
		// reported 2 at least twice (-1 to 0 to 1). At 0 or below, or when the view has no
		// history, the activity closes.
		if (historyDepth > 0)
		{
			if (webView.canGoBack())
			{
				historyDepth--;
				FDL.d(TAG, DEPTH + historyDepth);
				webView.goBack();
				return;
			}
		}

		// 0 is the value of RESULT_CANCELED, so the caller always sees this screen close as
		// cancelled.
		setResult(0);
		finish();
	}
}
