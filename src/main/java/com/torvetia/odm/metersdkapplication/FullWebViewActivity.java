/*
 * Hosts one WebView that shows a web app page; the subclass supplies the start URL and a
 * WebViewClientVisitor through the constructor. onCreate installs a WebViewClient and then loads
 * the URL with the login helper's request headers. The client's URL handling asks the visitor
 * first, then WebViewUtil, then the default behaviour. When a page finishes, the visitor and then
 * the subclass's onWebPageFinished are told; on the login page the notification permission is
 * handled, and the logout page is reloaded and stored as logged out. onResume posts device
 * compliance values, onStart and onStop register and unregister the gateway-disabled receiver, and
 * onStop also stops any looping beep sound.
 */
package com.torvetia.odm.metersdkapplication;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torvetia.meter.LoginHelperFactory;
import com.torvetia.meter.models.compliance.ParamItem;
import com.torvetia.meter.repository.ComplianceRepository;
import com.torvetia.meter.service.ComplianceAPIService;
import com.torvetia.mqcp.mqttsn_gateway.GatewayAdapter;
import com.torvetia.mqcp.mqttsn_gateway.IOnGatewayDisabled;
import com.torvetia.odm.R;
import com.torvetia.odm.nit.BLEBaseActivity;
import com.torvetia.odm.reactjs.MAFUtil;
import com.torvetia.odm.reactjs.WebViewClientVisitor;
import com.torvetia.odm.utilities.BuildUtil;
import com.torvetia.odm.utilities.WebViewUtil;
import com.scottyab.rootbeer.RootBeer;

import java.util.Arrays;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.AndroidConstants;
import nielsen.metersdk.utilities.CommonStrings;
import nielsen.metersdk.utilities.CrashlyticsUtil;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.PermissionsUtility;

/**
 * Abstract base; each subclass passes its URL and visitor to the constructor and implements
 * onWebPageFinished.
 */
public abstract class FullWebViewActivity extends BLEBaseActivity implements WebAppActivityInterface
{
	private static final String TAG = "NMS:FullWebViewActivity";
	protected final AndroidConstants androidConstants = AndroidConstants.getInstance();
	private final CrashlyticsUtil crashlyticsUtil = CrashlyticsUtil.getInstance();
	protected final CommonStrings commonStrings = CommonStrings.getInstance();
	protected final MAFWebAppUtil mafWebAppUtil = MAFWebAppUtil.getInstance();

	private final PermissionsUtility permissionUtil = PermissionsUtility.getInstance();
	/**
	 * One compliance service per activity instance, used only by onResume.
	 */
	private final ComplianceAPIService complianceAPIService = new ComplianceAPIService(new ComplianceRepository());
	private final MeterSdkNames mNames = MeterSdkNames.getInstance();
	private final String CLOSING_ACTIVITY = "Closing Activity";
	final long PROJECT_NUMBER = 0L;

	/**
	 * Current address; each non-null loadUrl call replaces it.
	 */
	protected String url;
	/**
	 * Called for each finished page load, after the visitor's onPageFinished and before the login
	 * and logout checks.
	 */
	protected abstract void onWebPageFinished(String pUrl);

	private final WebViewClientVisitor pageVisitor;

	/**
	 * Created on the first onStart of an IOnGatewayDisabled subclass and reused on later starts.
	 */
	private GatewayDisabledReceiver gwDisabledRecv;
	/**
	 * Non-null only while a beep player exists; stopBeepSound sets it back to null.
	 */
	public MediaPlayer mediaPlayer;
	/**
	 * Holds the last result of checkRuntimePermission.
	 */
	private boolean enabled;
	/**
	 * Created in onCreate and read in onResume for the "rooted" compliance value.
	 */
	private RootBeer rootBeer;

	/**
     * A constructor method called when Activity is launched
	 * @param pUrl a string
     */
    public FullWebViewActivity(String pUrl, WebViewClientVisitor webViewClientVisitor)
    {
		url = pUrl;
	    // The WebView callbacks below read this visitor from a field of this activity.
	    pageVisitor = webViewClientVisitor;
	    // The visitor is also stored in the shared MAFWebAppUtil instance, so the most recently
	    // constructed activity's visitor replaces any earlier one there.
	    mafWebAppUtil.webViewClientVisitor = webViewClientVisitor;
    }

	/**
	 * A method to initialize Activity
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any exception during setup is only logged, and loadUrl below still runs.
		try
		{
			// The crash reporter is set up before super.onCreate, so failures in the rest of setup
			// can be reported.
			CrashlyticsUtil.getInstance().onCreate(this);
			FDL.d(TAG, "onCreate");
			super.onCreate(savedInstanceState);

			setContentView(R.layout.activity_full_webview);

			rootBeer = new RootBeer(this);
			StringBuilder sb = new StringBuilder();
			if (url != null)
			{
				FDL.d(TAG,url);
				// The WebView is looked up by id each time instead of being kept in a field;
				// loadUrl and getWebView do the same.
				WebView webView = (WebView) findViewById(R.id.message);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setDomStorageEnabled(true);
				// The visitor receives the WebView after JavaScript and DOM storage are on and
				// before the client is installed.
				pageVisitor.onCreate(webView);
				sb.delete(0, sb.length());

				webView.setWebViewClient(new WebViewClient() {
					private final String LOG_TAG = "NMS:FullWebViewActivity::WebView";
					private final WebViewClientUtil webViewClientUtil = WebViewClientUtil.getInstance();

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url)
					{
						try
						{
							FDL.d(LOG_TAG, "shouldOverrideUrlLoading - url: " + url);
							// The visitor gets the first chance; true means it handled the URL and
							// the WebView does not load it.
							if (pageVisitor.shouldOverrideUrlLoading(view, url))
							{
								return true;
							}

							final int response = WebViewUtil.getInstance().shouldOverrideUrlLoading(FullWebViewActivity.this, view, LOG_TAG, url);
							// WebViewUtil returns -1 when it did not handle the URL; any other
							// value counts as handled and returns true.
							if (response == -1)
							{
								final boolean result = super.shouldOverrideUrlLoading(view, url);
								FDL.d(LOG_TAG, "shouldOverrideUrlLoading - result: " + result);
								return result;
							}
							else
							{
								return true;
							}
						}
						catch (Exception e)
						{
							crashlyticsUtil.e(LOG_TAG, "Exception", e);
						}
						// Reached only after an exception; false lets the WebView load the URL
						// itself.
						return false;
					}

					// Legacy error callback; only logs the error.
					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
					{
						super.onReceivedError(view, errorCode, description, failingUrl);
						FDL.d(LOG_TAG, "onReceivedError: " + description + ", errorCode: " + errorCode);
					}

					// invoked for main frame and sub-resources such as images, stylesheets, etc.
					@Override
					public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
					{
						try
						{
							super.onReceivedError(view, request, error);
							// The error object is checked for null before its description and code
							// are logged.
							if (error != null)
							{
								FDL.d(LOG_TAG, "onReceivedError: " + error.getDescription() + ", errorCode: " + error.getErrorCode());
							}
							else
							{
								FDL.d(LOG_TAG, "onReceivedError");
							}

						}
						catch (Exception e)
						{
							crashlyticsUtil.e(LOG_TAG, "Exception", e);
						}
					}

					// notify the host application that an HTTP error has been received from the server
					@Override
					public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
					{
						try
						{
							// A null response is logged without a status code.
							if (errorResponse == null)
							{
								FDL.d(LOG_TAG, "onReceivedHttpError: ");
							}
							else
							{
								final int statusCode = errorResponse.getStatusCode();
								FDL.d(LOG_TAG, "onReceivedHttpError: " + statusCode + " reason: " + errorResponse.getReasonPhrase());
							}

							super.onReceivedHttpError(view, request, errorResponse);
						}
						catch (Exception e)
						{
							crashlyticsUtil.e(LOG_TAG, "Exception", e);
						}
					}

					// The host application must respond to the error by calling handler.proceed() to ignore the SSL certificate error and continue to load the resource,
					// or handler.cancel() to cancel the resource load. Otherwise the load will be cancelled. Returning null and not calling handler.proceed() or handler.cancel()
					// is the same as immediately calling handler.cancel(). The host application may provide additional handling for the error.

					@Override
					public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
					{
						try
						{
							FDL.d(LOG_TAG, "onReceivedSslError" + error);

							if(BuildUtil.getInstance().isReleasableBuild())
							{
								super.onReceivedSslError(view, handler, error);
							}
							else
							{
								handler.proceed();
							}
						}
						catch (Exception e)
						{
							crashlyticsUtil.e(LOG_TAG, "Exception", e);
						}
					}

					// Called when the page has finished loading
					@Override
					public void onPageFinished(WebView view, String url)
					{
						try
						{
							// The visitor and then the subclass are notified before the permission
							// and logout checks.
							super.onPageFinished(view, url);
							pageVisitor.onPageFinished(view, url);
							onWebPageFinished(url);
							final String title = view.getTitle();
							FDL.d(LOG_TAG, "chromium:onPageFinished: " + url + " title: " + title);

							// Reads a stored preference that defaults to true, so the permission
							// is requested unless the preference was set to false.
							final boolean requestRuntimeNotification = checkRuntimePermission(getApplicationContext());
							FDL.d(LOG_TAG, "requestRuntimeNotification: " + requestRuntimeNotification);
							// POST_NOTIFICATIONS is a runtime permission only from API 33, so
							// older devices skip this block.
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
							{
								// Exact string match; a login URL with an extra query or fragment
								// does not take this branch.
								if(url.equals(MAFUtil.getInstance().ITAM_LOGIN))
								{
									// enable post notification param if already granted
									if(ContextCompat.checkSelfPermission(FullWebViewActivity.this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
									{
										MeterSdkParams.getInstance().putBoolPref(view.getContext(), "notifications_post_permission", true);
									}
									// only handle permission if not enabled yet
									else if (requestRuntimeNotification)
									{
										// trigger the native dialog
										ActivityCompat.requestPermissions(FullWebViewActivity.this, new String[] { Manifest.permission.POST_NOTIFICATIONS }, 4);
									}
								}
							}

							// Runs on every API level: the logout page is reloaded and the login
							// state is stored as "logged_out".
							if(url.equals(MAFUtil.getInstance().ITAM_LOGOUT))
							{
								view.reload();
								MeterSdkParams.getInstance().putStringPref(FullWebViewActivity.this, "app_login_state", "logged_out");

							}

						}
						catch (Exception e)
						{
							crashlyticsUtil.e(LOG_TAG, "Exception", e);
						}
					}
				});
			}
			else
			{
				// A new Exception is passed only to record a stack trace; loadUrl below then only
				// logs the null URL.
				FDL.e(TAG, "Url was null", new Exception());
			}
		}
		catch (Exception e)
		{
			FDL.e(TAG, "Exception", e);
		}

		// Outside the try block, so the load is attempted even when setup failed.
		loadUrl(url);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Posts six name and value pairs on every resume, e.g. "bluetoothService" is "on" or "off"
		// and "rooted" is the string form of the root check.
		complianceAPIService.postCompliance(FullWebViewActivity.this, Arrays.asList(new ParamItem("rooted", String.valueOf(rootBeer.isRooted())),
				new ParamItem("locationService", permissionUtil.isLocationServiceEnabled(FullWebViewActivity.this) ? "enabled" : "disabled"),
				new ParamItem("locationPermission", permissionUtil.locationPermission(FullWebViewActivity.this)),
				new ParamItem("bluetoothPermission", permissionUtil.getBluetoothAppString(FullWebViewActivity.this)),
				new ParamItem("bluetoothService", permissionUtil.isBluetoothEnabled(FullWebViewActivity.this) ? "on" : "off"),
				new ParamItem("pushNotificationPermission", permissionUtil.postNotification(FullWebViewActivity.this) ? "allowed" : "denied")), false);

		FDL.d(TAG, "onResume");
	}

	/**
	 * A method called to load url
	 * @param url a string
	 */
	@Override
	public void loadUrl(String url)
	{
		try
		{
			if (url != null)
			{
				FDL.d(TAG, url);
				this.url = url;
				WebView webView = (WebView) findViewById(R.id.message);
				// Each load sends the request headers from the current login helper.
				webView.loadUrl(this.url, LoginHelperFactory.getInstance().getLoginHelper().getRequestHeaders());
			}
			else
			{
				FDL.d(TAG, "Url was null");
			}
		}
		catch (Exception e)
		{
			FDL.e(TAG, "Exception", e);
		}
	}

	/**
	 * A method is pausing Activity
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		FDL.d(TAG, "onPause");
	}

	/**
	 * Registers the gateway disabled receiver and notifies if the gateway is not enabled
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Only subclasses that implement IOnGatewayDisabled get the receiver and the gateway
		// check.
		if (this instanceof IOnGatewayDisabled) {
			if (gwDisabledRecv == null)
				gwDisabledRecv = new GatewayDisabledReceiver((IOnGatewayDisabled) this);
			// Not exported, so only broadcasts from this app reach the receiver.
			ContextCompat.registerReceiver(this, gwDisabledRecv, new IntentFilter(GatewayAdapter.ACTION_GATEWAY_DISABLED), ContextCompat.RECEIVER_NOT_EXPORTED);
			// The preference defaults to false, so if it was never stored, onGatewayDisabled is
			// called on every start.
			boolean isEnabled = MeterSdkParams.getInstance().getBoolPref(this, "gateway_is_enabled", false);
			if (!isEnabled)
				((IOnGatewayDisabled) this).onGatewayDisabled();
		}
	}

	/**
	 * A method is stoping Activity
	 */
	@Override
	protected void onStop()
	{
		FDL.d(TAG, "onStop");
		super.onStop();

		// The field is set only in onStart, so it is non-null only if registration happened there;
		// the next onStart registers the same instance again.
		if (gwDisabledRecv != null)
			unregisterReceiver(gwDisabledRecv);

		// Stops and releases the looping beep so it does not keep playing after the activity
		// stops.
		stopBeepSound();
	}

	/**
	 * A method is destroying Activity
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		FDL.d(TAG, "onDestroy");
	}

	private void playBeepSound() {
		mediaPlayer = MediaPlayer.create(this, R.raw.beeping_sound);
		// The sound keeps looping until toggleBeepSound or onStop stops it.
		mediaPlayer.setLooping(true); // Set to loop the sound
		mediaPlayer.start();
	}

	// Stops and releases mediaPlayer
	private void stopBeepSound() {
		// Safe to call when nothing is playing; a null player is skipped.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public void toggleBeepSound() {
		// A player that exists but is not playing counts as stopped; it is released, and a new one
		// is created and started.
		if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
			playBeepSound();
		} else {
			stopBeepSound();
		}
	}

	@Override
	public void onBackPressed()
	{
		// super is not called, so the back key only logs and does not finish the activity.
		FDL.d(TAG, "onBackPressed");
	}

	@Override
	public WebView getWebView()
	{
		return (WebView) this.findViewById(R.id.message);
	}

	/**
	 * Returns the stored preference, true when it was never set, and keeps the result in enabled.
	 */
	private boolean checkRuntimePermission(Context context) {
		enabled = false;
		if (MeterSdkParams.getInstance().getBoolPref(context, "request_runtime_notification_itam", true)) {
			enabled = true; // runtime notification permission is enabled
		}
		return enabled;
	}

	@Override
	public Intent getCustomIntent() {
		// This activity supplies no custom intent.
		return null;
	}

	/**
	 * A static class holding only the callback, so the receiver keeps no implicit reference to the
	 * outer activity.
	 */
	private static final class GatewayDisabledReceiver extends BroadcastReceiver {
		private final IOnGatewayDisabled onDisabledAction;

		public GatewayDisabledReceiver(IOnGatewayDisabled onDisabled) {
			onDisabledAction = onDisabled;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is checked again even though the intent filter only admits the
			// gateway-disabled action.
			if (GatewayAdapter.ACTION_GATEWAY_DISABLED.equals(intent.getAction())) {
				onDisabledAction.onGatewayDisabled();
			}
		}
	}
}
