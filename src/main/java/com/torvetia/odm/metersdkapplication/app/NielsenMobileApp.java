/*
 * Sets up the meter application when the process starts and then watches the whole app while it
 * runs. Startup initialises preferences and login helpers, registers screen, Bluetooth, location
 * and usage-access watchers, and starts the main foreground service, depending on the stored
 * market and companion mode. A lifecycle callback keeps a lock-guarded list of resumed activities
 * that the foreground checks read. On each resume it walks an ordered chain of permission checks
 * and acts on the first unmet one. Every resume, pause and stop also revalidates the gateway
 * certificate for ITAM markets, and unlocking the device may restart the VPN through
 * ResetVPNRunnable, timed by a stored last-attempt value.
 */
package com.torvetia.odm.metersdkapplication.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;

import com.torvetia.meter.ITAMHeartbeatUtil;
import com.torvetia.meter.LoginHelperFactory;
import com.torvetia.meter.MeterSdkState;
import com.torvetia.meter.MeterUIInteractions;
import com.torvetia.meter.eula.EulaUtil;
import com.torvetia.meter.repository.ComplianceRepository;
import com.torvetia.meter.service.ComplianceAPIService;
import com.torvetia.meter.utilities.DeviceLevelStateBroadcastReceiver;
import com.torvetia.meter.utilities.PLVUtil;
import com.torvetia.mqcp.mqttsn_gateway.GatewayActivity;
import com.torvetia.mqcp.mqttsn_gateway.GatewayAdapter;
import com.torvetia.mqcp.mqttsn_gateway.GatewayStrings;
import com.torvetia.odm.R;
import com.torvetia.odm.meter.UIFeatures;
import com.torvetia.odm.metersdkapplication.MAFWebAppUtil;
import com.torvetia.odm.metersdkapplication.MainForegroundService;
import com.torvetia.odm.metersdkapplication.NielsenMobileMeterActivity;
import com.torvetia.odm.metersdkapplication.Notificator;
import com.torvetia.odm.metersdkapplication.PanelTools;
import com.torvetia.odm.metersdkapplication.PermissionCheckReceiver;
import com.torvetia.odm.metersdkapplication.PermissionsActivity;
import com.torvetia.odm.metersdkapplication.PostLoginHelperFactory;
import com.torvetia.odm.metersdkapplication.SignInActivity;
import com.torvetia.odm.metersdkapplication.WebAppWebViewActivity;
import com.torvetia.odm.reactjs.MAFCommandProcessor;
import com.torvetia.odm.reactjs.MAFUtil;
import com.torvetia.odm.utilities.AppActivityUtil;
import com.torvetia.odm.utilities.BuildUtil;
import com.torvetia.odm.utilities.DialogUtil;
import com.torvetia.odm.utilities.HttpsCertificateValidationUtil;
import com.torvetia.odm.utilities.MeterSdkWrapperStrings;
import com.torvetia.odm.utilities.UpgradeHandler;
import com.torvetia.odm.utilities.UpgradeUtil;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nielsen.metersdk.FirebaseEventsUtil;
import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.Vpn;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.meters.media.session.MeterNotificationListenerService;
import nielsen.metersdk.utilities.AndroidConstants;
import nielsen.metersdk.utilities.CommonSeps;
import nielsen.metersdk.utilities.CrashlyticsUtil;
import nielsen.metersdk.utilities.KeyguardManagerUtil;
import nielsen.metersdk.utilities.LocaleUtils;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.MeterSdkPreferences;
import nielsen.metersdk.utilities.NielsenThreadFactory;
import nielsen.metersdk.utilities.PermissionsUtility;
import nielsen.metersdk.utilities.SettingsUtil;
import nielsen.metersdk.utilities.Utility;
import nielsen.metersdk.utilities.XiaomiUtil;

import nlsn.emm.vpn.viewmodel.ActiveLogsRepoViewModel;
import nlsn.emm.vpn.viewmodel.NetworksViewModel;
import nlsn.emm.vpn.viewmodel.SettingsViewModel;
import nlsn.emm.vpn.viewmodel.TunnelViewModel;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as its own ViewModelStoreOwner. The store is a static field, so view models fetched
 * through this application, as ResetVPNRunnable does with getInstance(), share one store for the
 * life of the process.
 */
public class NielsenMobileApp extends Application implements ViewModelStoreOwner {

	private static final String LOG_TAG = "NMS:NielsenMobileApp"; //NON-NLS

	/**
	 * Assigned in onCreate only after the companion-mode, crash-reporting, certificate and
	 * login-helper steps. getInstance therefore returns null before that point, or for the whole
	 * process if one of those earlier steps threw.
	 */
	private static NielsenMobileApp mInstance;
	/**
	 * Number of days before expiry at which certificate renewal starts; compared against the
	 * whole-day count in isCertificateUpdateRequired.
	 */
	private static final int RENEWAL_WINDOW = 6;
	/**
	 * Set to true once validateCertificate has sent the user to the login state, so later expired
	 * checks only log instead of invalidating again. Cleared when the certificate is valid and
	 * validatePanelist returns false.
	 */
	public boolean onLoginScreen;
	/**
	 * Constant false, so the lifecycle callbacks always call notifyForeground and
	 * notifyBackground.
	 */
	private final boolean DEBUG = false;
	/**
	 * Read once in onCreate with an empty default. validateCertificate uses this cached copy,
	 * while setPermissionStatus and onBluetoothDisabled read the preference again each time.
	 */
	private String userSelectedMarket = "";
	private SettingsViewModel settingsVM;
	private ActiveLogsRepoViewModel activeLogsRepoVM;
	private NetworksViewModel networksVM;
	/**
	 * Set by GWServiceStarter each time ACTION_SET_CONFIG arrives; a new lock object replaces
	 * whatever reference was held before.
	 */
	public PowerManager.WakeLock wakeLock = null;

	/**
	 * Static, so every instance and every ViewModelProvider built on this owner sees the same
	 * store.
	 */
	private static ViewModelStore viewModelStore = new ViewModelStore();
	@NotNull
	@Override
	public ViewModelStore getViewModelStore() {
		return viewModelStore;
	}

	private final CommonSeps commonSeps = CommonSeps.getInstance();
	private final UpgradeHandler upgradeHandler = new UpgradeHandler(LOG_TAG);
	private final PermissionsUtility permissionsUtility = PermissionsUtility.getInstance();
	private final MeterSdkParams params = MeterSdkParams.getInstance();
	private final DialogUtil dialogUtil = DialogUtil.getInstance();
	private final AppActivityUtil appActivityUtil = AppActivityUtil.getInstance();
	private final AndroidConstants androidConstants = AndroidConstants.getInstance();
	private final SettingsUtil settingsUtil = SettingsUtil.getInstance();
	private final MeterSdkWrapperStrings meterSdkWrapperStrings = MeterSdkWrapperStrings.getInstance();
	private final EulaUtil eulaUtil = EulaUtil.getInstance();
	private final PLVUtil plvUtil = PLVUtil.getInstance();

	private final MeterSdkNames meterSdkNames = MeterSdkNames.getInstance();
	private final UpgradeUtil upgradeUtil = UpgradeUtil.getInstance();
	private final LocaleUtils localeUtils = LocaleUtils.getInstance();
	private final MAFCommandProcessor mafCommandProcessor = MAFCommandProcessor.getInstance();
	private final GatewayStrings gatewayStrings = GatewayStrings.getInstance();
	private final ComplianceAPIService complianceAPIService = new ComplianceAPIService(new ComplianceRepository());

	private final String VPN_STATUS_IS_NULL = "toggleVPNConnection - Vpn.Status is null!";
	private final String VPN_IS_NULL = "toggleVPNConnection - vpn is null!";
	private final String USAGE_ACCESS_SETTING_CHANGED = "Usage access setting changed";
	private final String ADD_ACTIVITY = "notifyForeground - Activity: ";
	private final String REMOVED_ACTIVITY = "notifyBackground - Activity: ";
	private final String SHOW_UI = "showUI";
	private final String IS_ANY_FOREGROUND = "isAnyForeground: ";
	private final String RESTART_VPN = "restartVPNConnection - ";
	private final String COMPLETED = "completed";
	private final String SKIPPING = "skipping...";
	private final String CERTIFICATE_VALID = "isCertificateUpdateRequired - Certificate is valid";
	private final String CERTIFICATE_EXPIRED = "isCertificateUpdateRequired - Certificate is expired";
	private final String CERTIFICATE_RENEWAL_REQUIRED = "isCertificateUpdateRequired - Certificate renewal is required";
	private final String CERTIFICATE_EXPIRED_EVENT = "CertificateExpired";
	private final String CERTIFICATE_UPDATE_EVENT = "CertificateUpdate";
	private final String LAUNCH_PERMISSIONS_SCREEN_IF_NEEDED_APP_USAGE = "launchPermissionsScreenIfNeeded - need App Usage for other permissions";
	private final String LAUNCH_PERMISSIONS_SCREEN_IF_NEEDED_DISCLAIMER = "launchPermissionsScreenIfNeeded - need disclaimer";
	private final String LAUNCH_PERMISSIONS_SCREEN_IF_NEEDED_MORE_THAN_LOLLIPOP = "launchPermissionsScreenIfNeeded - >lollipop";
	private final String LAUNCH_PERMISSIONS_SCREEN_IF_NEEDED_NOTIFICATION_LISTENER_SERVICE = "launchPermissionsScreenIfNeeded - need notification listener service";
	private final String UNKNOWN_REGION = "UnknownOrNullRegion"; //NON-NLS
	private final String UNSUPPORTED_REGION = "UnsupportedRegion"; //NON-NLS

	/**
	 * Non-null once startAppUsageListener has registered its AppOps watch, which makes later calls
	 * return early instead of registering twice.
	 */
	private AppOpsManager.OnOpChangedListener mUsageAccessListener = null;
	/**
	 * Three states: null until the first usage-access callback arrives, then the last usage-access
	 * value seen, used to detect real changes.
	 */
	private Boolean mUsageAccess = null;
	private Notificator notificator = null;

	/**
	 * Kinds of permission prompt passed to DialogUtil.displayPermissionsDialog; only
	 * TURN_APP_USAGE_ON is used in this class.
	 */
	public enum DialogType {
		TURN_PERMISSIONS_ON,
		TURN_APP_USAGE_ON,
		TURN_NOTIFICATION_LISTENER_SERVICE_ON
	}

	private DeviceLevelStateBroadcastReceiver deviceLevelStateBroadcastReceiver;
	private BluetoothStateListener btStateListener = null;
	private LocationStateListener locationStateListener = null;
	private GWServiceStarter mGWServiceStarter = null;

	@Override
	public void onCreate() {
		// The whole startup runs inside one try. An exception at any step skips all later steps,
		// such as listeners and the foreground service, and is only logged.
		try {
			super.onCreate();
			MultiDex.install(this);

			// if this is NCA, set the companion mode pref
			if (BuildUtil.getInstance().isNCA(getPackageName())) {
				// params is initialised with the package name before the first preference write.
				// The companion_mode flag stored here is read back below to skip the usage
				// listener and the foreground service.
				params.init(this, getPackageName());
				String COMPANION_MODE = "companion_mode"; //NON-NLS
				params.putBoolPref(this, COMPANION_MODE, true);
			}
			final String methodName = "onCreate"; //NON-NLS
			FDL.d(LOG_TAG, methodName);
			CrashlyticsUtil.getInstance().onCreate(this);
			HttpsCertificateValidationUtil.enforce(this);

			// These activity and service classes are handed to LoginHelperFactory after its helper
			// has been created with the post-login helpers.
			Class<?>[] clsArray = {SignInActivity.class, WebAppWebViewActivity.class, MainForegroundService.class};
			PostLoginHelperFactory postLoginFactory = PostLoginHelperFactory.getInstance();
			LoginHelperFactory loginHelperFactory = LoginHelperFactory.getInstance();
			loginHelperFactory.getLoginHelper(this, postLoginFactory.POST_LOGIN_HELPERS);
			loginHelperFactory.classes = clsArray;
			// This market code steers the rest of startup: ITAM or not, the exact code "NO", and
			// whether it is empty.
			userSelectedMarket = MeterSdkPreferences.getString(getApplicationContext(), "user_selected_market", "");
			MeterSdk.setMeterVersion("3.0.0");
			mInstance = this;

			notificator = Notificator.getInstance(getApplicationContext());

			IntentFilter filter;
			filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_USER_PRESENT);
			// Screen on, screen off and user-present broadcasts all go to mScreenReceiver,
			// registered on the application for the process lifetime.
			ContextCompat.registerReceiver(this, mScreenReceiver, filter, ContextCompat.RECEIVER_EXPORTED);

			registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
				@Override
				public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
					// The orientation rule is applied to every new activity. A SignInActivity
					// created while another activity is already resumed starts the main foreground
					// service here rather than waiting for its own resume.
					UIFeatures.getInstance().getInstance(activity).handleOrientation(activity);
					if (isAnyForeground()) {
						onSignInActivity(activity);
					}
				}

				@Override
				public void onActivityDestroyed(Activity activity) { }

				@Override
				public void onActivityPaused(Activity activity) {
					// Pause and stop both call notifyBackground. The second call finds nothing to
					// remove and returns false, but it still revalidates the certificate and
					// updates sentFrom.
					if (!DEBUG) notifyBackground(activity);
					// dismiss possible open dialog to avoid window leak
					dialogUtil.dismissOpenDialog(LOG_TAG);
				}

				@Override
				public void onActivityResumed(final Activity activity) {
					if (!DEBUG) notifyForeground(activity);
					if (!appActivityUtil.isForegroundServiceRunning(getApplicationContext()))
						notificator.cancelNotification(null);

					KeyguardManagerUtil.getInstance().isDeviceSecure(activity);
					// This calls the callback's own onSignInActivity, which checks the activity
					// type, not the outer method that checks the web app state.
					onSignInActivity(activity);

					// The resume chain is skipped while PermissionsActivity itself is resumed.
					if (!(activity instanceof PermissionsActivity)) {
						// A false result from validatePanelist is treated as a valid panelist
						// throughout this class; a true result skips the whole chain.
						if (!plvUtil.validatePanelist(activity, LOG_TAG)) {
							if (eulaUtil.isEulaAccepted(activity)) {
								if (permissionsUtility.isAppUsagePermitted(getApplicationContext()) &&
									permissionsUtility.isAllPermissionsOn(getApplicationContext())) {
									// With usage access and all permissions on, an unaccepted
									// disclaimer opens the permissions screen, unless an upgrade
									// is in progress.
									if (!permissionsUtility.isDisclaimerAccepted(getApplicationContext())) {
										if (!upgradeUtil.isUpgrading()) {
											dialogUtil.launchPermissionsActivity(activity);
										}
									} else {
										// Read here but used only for the meter-activity heartbeat
										// logic below, which runs whichever device check fires.
										MeterSdkState currentState = MeterSdkState.convert(params.getIntPref(getApplicationContext(), "meter_state"));
										// The device checks run in order: auto-start, then screen
										// lock, then notification listener. Only the first one
										// whose helper returns false is acted on during this
										// resume.
										if (!permissionsUtility.isNotXiaomiOrAutoStartEnabled(getApplicationContext())) {
											XiaomiUtil.getInstance().launchAutoStartSettings(activity);
										} else if (!permissionsUtility.isNotXiaomiOrDeviceNotSecure(getApplicationContext())) {
											DialogInterface.OnClickListener dialogClickListener =
												(dialog, which) -> {
													KeyguardManagerUtil.getInstance().launchScreenLockSettings(activity);
													dialog.dismiss();
												};

											DialogUtil.getInstance().displaySimpleDialog(activity,
												R.string.device_requires_screen_lock_for_vpn, dialogClickListener).show();
										} else if (MeterSdk.isDeviceNotificationListenerServiceCapable(activity)) {
											// If the listener service is not running it is only
											// started; whether it is enabled is checked on a later
											// resume.
											if (!MeterSdk.isServiceRunning(activity,MeterNotificationListenerService.class.getName())) {
												startService(new Intent(NielsenMobileApp.this, MeterNotificationListenerService.class));
											} else if (!permissionsUtility.isNotificationListenerServiceEnabled(activity, MeterNotificationListenerService.class.getName())) {
												// The permissions screen opens only if notification
												// access was not already accepted during initial
												// setup.
												if (!params.getBoolPref(getApplicationContext(), "notification_access_accepted_at_initial_setup", false)) {
													dialogUtil.launchPermissionsActivity(activity);
												}
											}
										}

										if (activity instanceof NielsenMobileMeterActivity) {
											// Worked example, fully functional meter without
											// upgraded_default_config: the first resume of the
											// meter activity only sets firstInit, the second
											// stores app_launch_at_initial_setup, and the third
											// and later resumes send a heartbeat. With
											// upgraded_default_config set, the flag is cleared and
											// a heartbeat is sent at once. If
											// app_launch_at_initial_setup was already true, that
											// resume sends two heartbeats.
											if (currentState == MeterSdkState.ODM_METER_STATE_FULLY_FUNCTIONAL) {
												if (params.getBoolPref(getApplicationContext(), "app_launch_at_initial_setup", false)) {
													sendHeartbeat();
												}
												if (params.getBoolPref(getApplicationContext(), "upgraded_default_config")) {
													params.putBoolPref(getApplicationContext(), "upgraded_default_config", false);
													params.putBoolPref(getApplicationContext(), "app_launch_at_initial_setup", true);
													sendHeartbeat();
												} else {
													if (firstInit) {
														params.putBoolPref(getApplicationContext(), "app_launch_at_initial_setup", true);
													} else {
														firstInit = true;
													}
												}
											}
										}
									}
								} else {
									// check if user accepted app usage before, do not displaying error_ app usage is not enabled
									if (!params.getBoolPref(getApplicationContext(), "app_usage_accepted_at_initial_setup", false)) {
										dialogUtil.launchPermissionsActivity(activity);
									}
								}
							}
						}
					}
				}

				@Override
				public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

				@Override
				public void onActivityStarted(Activity activity) { }

				@Override
				public void onActivityStopped(final Activity activity) {
					if (!DEBUG) notifyBackground(activity);

					KeyguardManagerUtil.getInstance().isDeviceSecure(activity);
					// Background checks run only when no activity is left in the resumed list and
					// the foreground service is not running. They post reminder notifications
					// instead of opening screens.
					if (!isAnyForeground() && !appActivityUtil.isForegroundServiceRunning(getApplicationContext())) {
						if (!plvUtil.validatePanelist(activity, LOG_TAG)) {
							if (eulaUtil.isEulaAccepted(activity)) {
								if (!(activity instanceof PermissionsActivity)) {
									// app usage or permissions may have changed while app went into the background
									// one time check here.  re-ask if needed.
									if (!permissionsUtility.isAppUsagePermitted(getApplicationContext())) {
										notificator.notifyAppUsageSettings();
									} else {
										if (!permissionsUtility.isAllPermissionsOn(getApplicationContext())) {
											notificator.notifyTurnPermissionsOnReminder();
										} else if (!permissionsUtility.isNotXiaomiOrAutoStartEnabled(getApplicationContext())) {
											notificator.notifyTurnPermissionsOnReminder();
										} else if (!permissionsUtility.isNotXiaomiOrDeviceNotSecure(getApplicationContext())) {
											notificator.notifyTurnPermissionsOnReminder();
										} else if (MeterSdk.isDeviceNotificationListenerServiceCapable(activity)) {
											if (!permissionsUtility.isNotificationListenerServiceEnabled(activity, MeterNotificationListenerService.class.getName())) {
												notificator.notifyTurnPermissionsOnReminder();
											}
										}
									}
								}
							}
						}
					}
				}

				// Starts MainForegroundService when a SignInActivity is created or resumed, unless
				// a service with that class name is already running, so repeated sign-in screens
				// start it once.
				public void onSignInActivity(Activity activity) {
					if (activity instanceof SignInActivity) {
						//Start only once
						if (!MeterSdk.isServiceRunning(NielsenMobileApp.this, MainForegroundService.class.getName())) {
							FDL.d(LOG_TAG, "startService - name: " + "isMainForegroundServiceRunning: ");
							AndroidConstants.getInstance().startService(NielsenMobileApp.this, new Intent(NielsenMobileApp.this, MainForegroundService.class));
						}
					}
				}
			});

			// notitam requires a non-null market that isITAM rejects. Together with companion mode
			// off, it gates both the usage-access listener and the foreground service below.
			boolean notitam = (userSelectedMarket != null) && !localeUtils.isITAM(userSelectedMarket);
			// On builds where the NCA check passed above, this reads back the true value stored at
			// the start of onCreate.
			boolean isncampmode = MeterSdkParams.getInstance().getBoolPref(this, "companion_mode", false);
			if (notitam && !isncampmode) {
				startAppUsageListener();
			}

			Log.d(LOG_TAG, "userSelectedMarket: " + userSelectedMarket);
			// Only the exact market code "NO" gets the location and Bluetooth listeners. The
			// Bluetooth setup also registers the gateway config receiver.
			if (userSelectedMarket.compareTo("NO") == 0) {
				startLocationStateListener();
				startBluetoothStateListener();
			}

			String vpnTitle = eulaUtil.getString(this, R.string.vpn_service_name);
			params.putStringPref(this, "vpn_title", vpnTitle);
			params.putStringPref(this, "vpn_configure_activity", NielsenMobileMeterActivity.class.getCanonicalName());

			if (notitam && !isncampmode) {
				Intent serviceIntent = new Intent(this, MainForegroundService.class);
				serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				Log.d(LOG_TAG, "Start Service in Foreground"); //NON-NLS
				startForegroundService(serviceIntent);
			}

			// An empty market logs the unknown-region event with a null code. A non-empty market
			// that is neither ITAM nor EMM logs the unsupported-region event with its code. ITAM
			// and EMM markets log nothing.
			if (!TextUtils.isEmpty(userSelectedMarket)) {
				if (!localeUtils.isITAM(userSelectedMarket) && !localeUtils.isEMM(userSelectedMarket)) {
					FirebaseEventsUtil firebaseEventsUtil = FirebaseEventsUtil.getInstance();
					firebaseEventsUtil.logRegionEvent(this, LOG_TAG, UNSUPPORTED_REGION, userSelectedMarket);
				}
			} else {
				FirebaseEventsUtil firebaseEventsUtil = FirebaseEventsUtil.getInstance();
				firebaseEventsUtil.logRegionEvent(this, LOG_TAG, UNKNOWN_REGION, null);
			}

			// The device-level receiver is registered only when notitam is false, that is, when
			// the market is null or ITAM.
			if (!notitam) {
				registerDeviceLevelStateReceiver();
			}
		} catch (Exception e) {
			FDL.e(LOG_TAG, "Exception", e);
		}
	}

	/**
	 * Stays false until the first qualifying resume of the meter activity in the fully functional
	 * state; see the resume callback.
	 */
	private boolean firstInit = false;
	/**
	 * Runs on a new thread from NielsenThreadFactory and returns to the caller at once. The thread
	 * waits 4000 ms and then sends the EMM heartbeat with the ENTER_FOREGROUND reason. Any
	 * exception, including an interrupted sleep, is only logged.
	 */
	private void sendHeartbeat() {
		Runnable runnable = new Runnable() {
			private final String TAG = LOG_TAG + "ScreenOnRunnable"; //NON-NLS
			@Override
			public void run() {
				try {
					Thread.sleep(4000);
					ITAMHeartbeatUtil.getInstance().sendEMMHeartbeat(getApplicationContext(), ITAMHeartbeatUtil.EMMHeartbeatReason.ENTER_FOREGROUND);
				} catch (Exception e) {
					FDL.e(TAG, "Exception", e);
				}
			}
		};
		NielsenThreadFactory.getInstance().getInstance(runnable, LOG_TAG).start();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		try {
			// The receiver exists only if registerDeviceLevelStateReceiver ran in onCreate; a
			// failure to unregister is logged and ignored.
			if (deviceLevelStateBroadcastReceiver != null) unregisterReceiver(deviceLevelStateBroadcastReceiver);
		} catch (Exception e) {
			FDL.e(LOG_TAG, "Unregister deviceLevelStateBroadcastReceiver", e);
		}
	}

	/**
	 * Registered once for the process, exported, for Bluetooth state and location provider
	 * changes; the same action set is also watched separately by the "NO" market listeners.
	 */
	private void registerDeviceLevelStateReceiver() {
		deviceLevelStateBroadcastReceiver = new DeviceLevelStateBroadcastReceiver();
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);

		ContextCompat.registerReceiver(this, deviceLevelStateBroadcastReceiver, intentFilter,  ContextCompat.RECEIVER_EXPORTED);
	}

	/**
	 * Returns null until onCreate reaches the assignment of mInstance.
	 */
	public static synchronized NielsenMobileApp getInstance() {
		return mInstance;
	}

	/**
	 * Adds the given activity to the current foreground activities list.
	 *
	 * @param activity Activity that came to the foreground.
	 */
	private void notifyForeground(Activity activity) {
		// The certificate is revalidated on every resume, before the activity is tracked.
		validateCertificate(getApplicationContext());
		FDL.d(LOG_TAG, ADD_ACTIVITY + activity);
		if (activity !=null) {
			// Only the meter and web-app activities record "Foreground" in the sentFrom
			// preference; other activities are tracked without touching it.
			if ((activity instanceof NielsenMobileMeterActivity) || (activity instanceof WebAppWebViewActivity)) {
				setSentFrom("Foreground"); //NON-NLS
			}
			// The list is guarded by object because the screen-off receiver clears it and the
			// foreground checks read it.
			synchronized (object) {
				currentActivitiesInResumeStateList.add(activity);
			}
		}
	}

	/**
	 * All three screen actions are handled inside one try, so a broadcast without an action throws
	 * at the equals call and is only logged.
	 */
	private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			try {
				final String action = intent.getAction();
				if (action.equals(Intent.ACTION_SCREEN_ON)) {
					// Screen-on work is skipped entirely while an upgrade is in progress.
					if (!upgradeUtil.isUpgrading()) {

						FDL.d(LOG_TAG, "onReceive - action: " + Intent.ACTION_SCREEN_ON);

						Runnable runnable = new Runnable() {
							private final String TAG = LOG_TAG + "ScreenOnRunnable"; //NON-NLS
							@Override
							public void run() {
								try {
									// Off the main thread, the retry count is reset to 0 (the
									// bounds passed are the full int range) before handleUpgrade
									// runs with the shared upgrade handler, whose context is
									// refreshed first.
									params.putIntPref(context,
											"retry_count", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
									upgradeHandler.setContext(context);
									upgradeUtil.handleUpgrade(context, upgradeHandler.mUpgradeHandler);
								} catch (Exception ex) {
									FDL.e(TAG, "Exception", ex);
								}
							}
						};
						NielsenThreadFactory.getInstance().getInstance(runnable, LOG_TAG).start();
					}

				} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
					FDL.d(LOG_TAG, "onReceive - action: " + Intent.ACTION_SCREEN_OFF);
					// Screen-off empties the resumed list, so isAnyForeground returns false until
					// the next resume, even though no pause has been reported.
					notifyAllBackground();

				}else if(action.equals(Intent.ACTION_USER_PRESENT)) {
					// Each unlock decides whether the periodic VPN restart is due.
					restartVPNIntervalPeriod();
				}
			} catch (Exception e) {
				FDL.e(LOG_TAG, "Exception", e);
			}
		}
	};

	/**
	 * Posted on a Handler by restartVPNIntervalPeriod, and again by itself after a restart. The
	 * restart runs only for a panelist with the EULA accepted and a fully functional meter.
	 */
	public class ResetVPNRunnable implements Runnable {
		private final String TAG = LOG_TAG+":ResetVPNRunnable"; //NON-NLS
		@Override
		public void run() {
			try {
				FDL.d(TAG, "onStart");
				// Same convention as the resume chain: the user counts as a panelist when
				// validatePanelist returns false.
				boolean isPanelist = !plvUtil.validatePanelist(getApplicationContext(), TAG);
				boolean isEULA = eulaUtil.isEulaAccepted(getApplicationContext());
				MeterSdkState currentState = MeterSdkState.convert(params.getIntPref(getApplicationContext(), "meter_state"));
				TunnelViewModel tvm = new ViewModelProvider(NielsenMobileApp.getInstance()).get(TunnelViewModel.class);

				if (isPanelist && isEULA && currentState == MeterSdkState.ODM_METER_STATE_FULLY_FUNCTIONAL) {
					// Only the legacy_vpn type, which is also the default when the preference is
					// unset, is restarted. Other types skip straight to recording the attempt.
					if (Utility.getStringPreference(getApplicationContext(), "vpn_type", "legacy_vpn").equals("legacy_vpn")) {
						Vpn vpn = MeterSdk.getVpn();
						if (vpn != null) {
							final Vpn.Status status = MeterSdk.getVpnStatus();
							if (status != null) {
								// A VPN that is not connected is left alone and only logged.
								if (status.isConnected()) {
									vpn.restartVPN();
									FDL.d(TAG, RESTART_VPN + COMPLETED);

									ITAMHeartbeatUtil.getInstance().sendEMMHeartbeat(getApplicationContext(), ITAMHeartbeatUtil.EMMHeartbeatReason.VPN_RESTART);
									// After 10000 ms on the main looper, the status object
									// captured before the restart is checked. If it reports
									// disconnected, the runnable is posted again, and that run
									// reads a fresh status and restarts only if it is connected by
									// then.
									new Handler(Looper.getMainLooper()).postDelayed(() -> {
										if (!status.isConnected()) {
											new Handler().post(resetVPNRunnable);
										}
									}, 10000);
								} else {
									FDL.d(TAG, RESTART_VPN + SKIPPING);
								}
							} else {
								FDL.e(TAG, VPN_STATUS_IS_NULL);
							}
						} else {
							FDL.e(TAG, VPN_IS_NULL);
						}
					}
					// Recorded whenever the three gate checks pass, even when the VPN was null or
					// skipped, so the next restart waits a full interval. When the checks fail,
					// nothing is stored and the next unlock tries again.
					params.putLongPref(getApplicationContext(), LAST_ATTEMPT,
							System.currentTimeMillis(), Long.MIN_VALUE, Long.MAX_VALUE);
				}
			} catch (Exception e)  {
				FDL.e(TAG, "Exception", e);
			}
		}
	}

	/**
	 * Lock shared by every method that touches the resumed-activity list.
	 */
	private final Object object = new Object();
	/**
	 * Holds activity instances in resume order. It is filled by notifyForeground, emptied one by
	 * one by notifyBackground, and cleared whole by notifyAllBackground.
	 */
	private final List<Activity> currentActivitiesInResumeStateList = new ArrayList<>();

	public final void notifyAllBackground() {
		synchronized (object) {
			currentActivitiesInResumeStateList.clear();
		}
	}

	/**
	 * Just removes the given class from the current foreground list if it is in it.
	 * Used to make a class extending Activity not in foreground.
	 *
	 * @param activity Activity to find.
	 */
	public final boolean notifyBackground(final Activity activity) {
		// Pause and stop revalidate the certificate just as resume does.
		validateCertificate(getApplicationContext());
		if (activity !=null) {
			synchronized (object) {
				if (activity instanceof NielsenMobileMeterActivity || activity instanceof WebAppWebViewActivity) {
					setSentFrom("Background"); //NON-NLS
				}
				// Removes one matching instance. The method returns true only if the activity was
				// still in the list, so the stop that follows a pause returns false.
				if (currentActivitiesInResumeStateList.remove(activity)) {
					FDL.d(LOG_TAG, REMOVED_ACTIVITY + activity.toString());
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Looks for a class in the current foreground activities list
	 * Used to check if a class extending Activity is in foreground
	 *
	 * @param checkClass - Class to look for.
	 */
	public final boolean isForeground(Class checkClass) {
		// Matches exact runtime classes only, so a subclass of checkClass is not found. A null
		// checkClass always yields false.
		synchronized (object) {
			int leng = currentActivitiesInResumeStateList.size();
			for (int i = 0; i < leng; i++) {
				Activity activity = currentActivitiesInResumeStateList.get(i);
				if (checkClass != null && checkClass == activity.getClass()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Prints names of the current foreground activities list and tells whether there are any
	 */
	public final boolean isAnyForeground() {
		// The list of class names is logged only when something is resumed; an empty list returns
		// false without logging.
		synchronized (object) {
			final int size = currentActivitiesInResumeStateList.size();
			if (size > 0) {
				StringBuilder builder = new StringBuilder();
				builder.append(IS_ANY_FOREGROUND);
				for (int i = 0; i < size; i++ ) {
					Activity obj = currentActivitiesInResumeStateList.get(i);
					builder.append(obj.getClass().getName()).append(",");
				}
				FDL.d(LOG_TAG, builder.toString());
				return true;
			}
		}
		return false;
	}

	void setSentFrom(String sentFrom) {
		// The preference is written only when it is absent or holds a different value, so repeated
		// calls with the same value cause no write.
		if (params.getStringPref(this, "sentFrom") == null) {
			params.putStringPref(this, "sentFrom", sentFrom);
		} else if (!params.getStringPref(this, "sentFrom").equals(sentFrom)) {
			params.putStringPref(this, "sentFrom", sentFrom);
		}
	}

	public void validateCertificate(Context context) {
		// Runs only for ITAM markets, judged by the market cached at startup, so a market changed
		// later is not seen here.
		if (localeUtils.isITAM(userSelectedMarket)) {
			// An empty stored date means no certificate check; isCertificateUpdateRequired returns
			// false for it.
			String expirationDate = params.getStringPref(context, "certificate_expiration_date", "");

			if (isCertificateUpdateRequired(context, expirationDate)) {
				// A running gateway is shut down by clearing its config, certificate info, device
				// list and household id before the adapter instance is disposed.
				if (GatewayAdapter.getInstance(context).isGatewayServiceRunning()) {
					FDL.d(LOG_TAG, "Certificate expired, shutdown Gateway");
					params.putStringPref(context, "gatewayConfig","");
					params.putStringPref(context, "gatewayCertificateInfo","");
					params.putStringPref(context, "deviceList","");
					params.putStringPref(context, "household_id","");
					GatewayAdapter.disposeInstance();
				}
				if (onLoginScreen) {
					FDL.d(LOG_TAG, SENT_TO_LOGIN);
				} else {
					// The panelist is invalidated and the web app moved to the ITAM login state
					// once; onLoginScreen then keeps later expired checks to a log line.
					PostLoginHelperFactory.getInstance().getInstance(context).invalidatePanelist(context);
					MAFWebAppUtil.getInstance().setWebAppState(MAFUtil.getInstance().ITAM_LOGIN, LOG_TAG);
					onLoginScreen = true;
				}
			} else {
				// if the certificate is valid and the user is a panelist then set onLoginScreen to false.
				if (!plvUtil.validatePanelist(context, LOG_TAG)) onLoginScreen = false;
			}
		}
	}

	/**
	 * Returns true only for an expired certificate. Inside the renewal window it requests a new
	 * certificate and still returns false, so the user is not sent to login. Both of those cases
	 * mark the gateway uninitialised and log an event with the household and gateway ids.
	 */
	private boolean isCertificateUpdateRequired(Context context, final String expirationDate) {
		// No expiration date stored, nothing to check.
		if (expirationDate.isEmpty()) {
			return false;
		}
		Date certificateExpirationDate = new Date();
		try {
			// The yyyy-MM-dd date is parsed, reformatted and parsed again, giving local midnight
			// of that day. If parsing fails, the value stays at the time taken just before the
			// try, which is not after currentDate, so the certificate counts as expired.
			Date date = new SimpleDateFormat("yyyy-MM-dd").parse(expirationDate);
			String expirationDate2 = new SimpleDateFormat("MM-dd-yyyy").format(date);
			certificateExpirationDate = new SimpleDateFormat("MM-dd-yyyy").parse(expirationDate2);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Date currentDate = new Date();
		long diffInMillis = certificateExpirationDate.getTime() - currentDate.getTime();
		// The day count is truncated toward zero. Example: expiry 6 days 20 hours away gives 6,
		// which is within the window of 6, so renewal starts; 7 days 2 hours away gives 7 and the
		// certificate counts as valid.
		long rem = TimeUnit.DAYS.convert(diffInMillis, TimeUnit.MILLISECONDS);
		if (certificateExpirationDate.getTime() <= currentDate.getTime()) {
			FDL.d(LOG_TAG, CERTIFICATE_EXPIRED);
			params.putBoolPref(context, "gateway_initialized", false);
			String householdId = params.getStringPref(context, "household_id", "");
			String gatewayDeviceId = params.getStringPref(context, "gatewayId", "");
			FirebaseEventsUtil.getInstance().logGatewayEvent(context, LOG_TAG, CERTIFICATE_EXPIRED_EVENT, householdId,
				gatewayDeviceId, null, null);
			return true;
		} else if (rem <= RENEWAL_WINDOW) {
			FDL.d(LOG_TAG, CERTIFICATE_RENEWAL_REQUIRED);
			params.putBoolPref(context, "gateway_initialized", false);
			String householdId = params.getStringPref(context, "household_id", "");
			String gatewayDeviceId = params.getStringPref(context, "gatewayId", "");
			FirebaseEventsUtil.getInstance().logGatewayEvent(context, LOG_TAG, CERTIFICATE_UPDATE_EVENT, householdId,
				gatewayDeviceId, null, null);
			// The renewal request goes through PanelTools with the application instance.
			PanelTools.getInstance().getCertificate(getInstance());
			return false;
		} else {
			FDL.d(LOG_TAG, CERTIFICATE_VALID);
			return false;
		}
	}

	@TargetApi(21)
	private void displayUsageAccessDialog(Activity activity) {
		// The message depends on whether the standard usage access settings screen is available on
		// this device; both use the same dialog type and button.
		if (settingsUtil.isUsageAccessSettings(this)) {
			dialogUtil.displayPermissionsDialog(activity, R.string.turn_usage_access_on_msg,
				DialogType.TURN_APP_USAGE_ON, R.string.next_button_text);
		} else {
			dialogUtil.displayPermissionsDialog(activity, R.string.turn_usage_access_on_nonstandard_msg,
				DialogType.TURN_APP_USAGE_ON, R.string.next_button_text);
		}
	}

	/**
	 * Log text used when validateCertificate finds the user already in the login state.
	 */
	public String SENT_TO_LOGIN = ": User already sent to login screen";

	/**
	 * Preference key for the last VPN restart attempt, shared by restartVPNIntervalPeriod,
	 * verifyRestartVPN and ResetVPNRunnable.
	 */
	private final String LAST_ATTEMPT = "appResetVPNLastAttempt"; //NON-NLS

	// Check the last time vpn was restarted
	private void restartVPNIntervalPeriod() {
		// The feature is off unless app_reset_vpn_enable is set. The interval defaults to 86400000
		// ms, which is 24 hours.
		if (params.getBoolPref(this, "app_reset_vpn_enable",false)) {
			long interval = params.getLongPref(this, "app_reset_vpn_interval",86400000L);
			long currentTime = System.currentTimeMillis();
			// The first unlock with the restart on starts the interval.
			if (!verifyRestartVPN()) params.putLongPref(this, LAST_ATTEMPT, currentTime, Long.MIN_VALUE, Long.MAX_VALUE);
			long lastAttempt = params.getLongPref(this, LAST_ATTEMPT);

			// Worked example: the first unlock with the feature on stores now, so the difference
			// is 0 and nothing happens. An unlock 25 hours after the last attempt gives 90000000
			// ms, more than 86400000, so ResetVPNRunnable is posted on a Handler for the calling
			// thread's looper.
			if (verifyRestartVPN() &&
				(currentTime - lastAttempt) > interval) {

				Handler handle =  new Handler();
				handle.post(resetVPNRunnable);
			}
		}
	}

	/**
	 * True once an attempt time greater than zero is stored: by the first unlock with the restart
	 * on, then by ResetVPNRunnable.
	 */
	public boolean verifyRestartVPN() {
		long lastAttempt = params.getLongPref(this, LAST_ATTEMPT);
		return (lastAttempt > 0);
	}

	public void onActivityStopped2(Activity activity) { }

	/**
	 * One runnable instance is reused by every post, including the delayed re-post inside it.
	 */
	final private ResetVPNRunnable resetVPNRunnable = new ResetVPNRunnable();

	/**
	 * Holds the app only weakly and listens, not exported, for ACTION_SET_CONFIG. On that action
	 * it takes a partial wake lock and initialises the gateway from the stored device list.
	 */
	private final class GWServiceStarter extends BroadcastReceiver {
		private final WeakReference<NielsenMobileApp> wApp;

		public GWServiceStarter(final NielsenMobileApp app) {
			wApp = new WeakReference<NielsenMobileApp>(app);
		}

		@Override
		public void onReceive(final Context ctx, final Intent intent) {
			if ("ACTION_SET_CONFIG".equals(intent.getAction())) {
				final NielsenMobileApp app = wApp.get();
				if (app != null) {
					FDL.d(LOG_TAG, "GWService Start");

					PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
					// The lock is created and acquired on each config broadcast and stored in the
					// public wakeLock field.
					wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						"com.torvetia.mqttsn-gateway:PARTIAL_WAKE_LOCK"); //NON-NLS
					wakeLock.acquire();

					GatewayAdapter gwAdapter = GatewayAdapter.getInstance(getApplicationContext());
					if (gwAdapter != null) {
						// Example list: [{"deviceId":"a","deviceAddress":null,"deviceKey":"k"}]
						// gives one device with address 0 and key time 0, because isNull is true
						// for both null and missing keys. An empty or invalid string throws at the
						// JSONArray constructor and leaves the list empty.
						final String configJSON = params.getStringPref(app.getApplicationContext(), "deviceList", "");
						ArrayList<GatewayActivity.MeshDevice> mMDevices = new ArrayList<>();
						try {
							JSONArray arrDevices = new JSONArray(configJSON);
							FDL.d(LOG_TAG, "initFromConfig: deviceConfig " + arrDevices.toString());
							for(int i = 0; i < arrDevices.length(); i++) {
								JSONObject obj = arrDevices.getJSONObject(i);
								GatewayActivity.MeshDevice device = new GatewayActivity.MeshDevice(
									obj.getString("deviceId"),
									obj.isNull("deviceAddress") ? 0 : obj.getInt("deviceAddress"),
									obj.getString("deviceKey"),
									obj.isNull("deviceKeyTime") ? 0 : obj.getInt("deviceKeyTime"),
									false
								);

								mMDevices.add(device);
							}
						} catch (JSONException e) {
							FDL.e(LOG_TAG, "Exception", e);
						}
						// The gateway is initialised even after a parse error, with whatever
						// devices were added before it.
						gwAdapter.initializeGW(mMDevices);
					}
				}
			}
		}
		/**
		 * Uses the application context, so registration is not tied to any activity.
		 */
		public void register() {
			final NielsenMobileApp app = wApp.get();
			if (app != null) {
				final IntentFilter filter = new IntentFilter();
				filter.addAction("ACTION_SET_CONFIG");
				ContextCompat.registerReceiver(app.getApplicationContext(), this, filter,  ContextCompat.RECEIVER_NOT_EXPORTED);
			}
		}
		public void unregister() {
			final NielsenMobileApp app = wApp.get();
			if (app != null) {
				app.getApplicationContext().unregisterReceiver(this);
			}
		}
	}

	/**
	 * Register app usage access listener.
	 */
	@TargetApi(21)
	private void startAppUsageListener() {
		// Repeated calls keep the first listener; there is only one usage-access watch per
		// process.
		if (mUsageAccessListener != null)
			return;
		AppOpsManager appOps = (AppOpsManager) this.getApplicationContext()
			.getSystemService(Context.APP_OPS_SERVICE);
		if (appOps == null)
			return;
		mUsageAccessListener = new AppOpsManager.OnOpChangedListener() {
			@Override
			public void onOpChanged(String op, String packageName) {
				boolean usageAccess = permissionsUtility.isAppUsagePermitted(getApplicationContext());
				// On the first callback, the stored value is set to the opposite of the current
				// one. This forces the change branch to run once and show the UI and the right
				// notification.
				if (mUsageAccess == null) {
					mUsageAccess = !usageAccess;
				}
				if ( mUsageAccess.booleanValue() != usageAccess) {
					FDL.d(LOG_TAG, USAGE_ACCESS_SETTING_CHANGED);
					mUsageAccess = usageAccess;
					// After a real change the main UI is shown. Then either the usage reminders
					// are cancelled or the usage-settings notification is posted, depending on the
					// new value.
					showUI(getApplicationContext());
					if (usageAccess) {
						notificator.cancelAppUsageReminder();
						notificator.cancelNotification(MeterUIInteractions.Status.ACTION_NEEDED_FROM_APP_USAGE);
					} else {
						notificator.notifyAppUsageSettings();
					}
				}
				// Once usage access has been seen granted, the initial-setup flag stays true. A
				// later denial does not clear it, so the launch chains stop reopening the
				// permissions screen for usage access.
				boolean appUsageAcceptedAtInitialSetup = params.getBoolPref(getApplicationContext(), "app_usage_accepted_at_initial_setup", false);
				if (usageAccess && !appUsageAcceptedAtInitialSetup) {
					params.putBoolPref(getApplicationContext(), "app_usage_accepted_at_initial_setup", true);
				}
			}
		};
		appOps.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
			getApplicationContext().getPackageName(), mUsageAccessListener);
	}

	private void showUI(final Context context) {
		final String methodName = SHOW_UI;
		FDL.d(LOG_TAG, methodName);
		// When any meter service is running, the main screen is requested by broadcast; otherwise
		// AppActivityUtil shows it directly.
		if (appActivityUtil.isAServiceRunning(context)) {
			Intent intent = new Intent("nielsen.metersdk.intent.ACTION_SHOW_MAIN");
			sendBroadcast(intent);
		} else {
			appActivityUtil.showMainUI(context);
		}
	}

	/**
	 * Public form of the resume chain. It also checks notification access right after the
	 * disclaimer, sends no heartbeat, and logs which branch was taken.
	 */
	public void launchPermissionsScreenIfNeeded(final Activity ctx) {
		if (!plvUtil.validatePanelist(ctx, LOG_TAG)) {
			if (eulaUtil.isEulaAccepted(ctx)) {
				if (permissionsUtility.isAppUsagePermitted(getApplicationContext()) &&
					permissionsUtility.isAllPermissionsOn(getApplicationContext())) {
					if (!permissionsUtility.isDisclaimerAccepted(getApplicationContext())) {
						FDL.d(LOG_TAG, LAUNCH_PERMISSIONS_SCREEN_IF_NEEDED_DISCLAIMER);
						if (!upgradeUtil.isUpgrading()) {
							dialogUtil.launchPermissionsActivity(ctx);
						}
					} else if (!permissionsUtility.isNotificationAccessGranted(getApplicationContext())) {
						if (!upgradeUtil.isUpgrading()) {
							dialogUtil.launchPermissionsActivity(ctx);
						}
					} else {
						FDL.d(LOG_TAG, LAUNCH_PERMISSIONS_SCREEN_IF_NEEDED_MORE_THAN_LOLLIPOP);
						if (!permissionsUtility.isNotXiaomiOrAutoStartEnabled(getApplicationContext())) {
							XiaomiUtil.getInstance().launchAutoStartSettings(ctx);
						} else if (!permissionsUtility.isNotXiaomiOrDeviceNotSecure(getApplicationContext())) {
							DialogInterface.OnClickListener dialogClickListener =
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										KeyguardManagerUtil.getInstance().launchScreenLockSettings(ctx);
										dialog.dismiss();
									}
								};

							DialogUtil.getInstance().displaySimpleDialog(ctx,
								R.string.device_requires_screen_lock_for_vpn, dialogClickListener).show();
						} else if (MeterSdk.isDeviceNotificationListenerServiceCapable(ctx)) {
							if (!MeterSdk.isServiceRunning(ctx, MeterNotificationListenerService.class.getName())) {
								startService(new Intent(this, MeterNotificationListenerService.class));
							} else if (!permissionsUtility.isNotificationListenerServiceEnabled(ctx, MeterNotificationListenerService.class.getName())) {
								FDL.d(LOG_TAG, LAUNCH_PERMISSIONS_SCREEN_IF_NEEDED_NOTIFICATION_LISTENER_SERVICE);
								if (!params.getBoolPref(getApplicationContext(), "notification_access_accepted_at_initial_setup", false)) {
									dialogUtil.launchPermissionsActivity(ctx);
								}
							}
						}
					}
				} else {
					FDL.d(LOG_TAG, LAUNCH_PERMISSIONS_SCREEN_IF_NEEDED_APP_USAGE);
					if (!params.getBoolPref(getApplicationContext(), "app_usage_accepted_at_initial_setup", false)) {
						dialogUtil.launchPermissionsActivity(ctx);
					}
				}
			}
		}
	}

	public void onSignInActivity(Activity activity) {
		// Starts MainForegroundService when the stored web app state is the login address and the
		// service is not already running.
		String url = MAFWebAppUtil.getInstance().getWebAppState();
		if (url == "https://login.apps.example") {
			//Start only once
			if (!MeterSdk.isServiceRunning(NielsenMobileApp.this,
				MainForegroundService.class.getName())) {
				FDL.d(LOG_TAG, "startService - name: " + "isMainForegroundServiceRunning: ");
				AndroidConstants.getInstance().startService(NielsenMobileApp.this, new Intent(NielsenMobileApp.this, MainForegroundService.class));
			}
		}
	}

	private void startBluetoothStateListener() {
		// unregister an existing broadcast receiver first
		if (null != btStateListener) {
			btStateListener.unregister();
		}
		if (null != mGWServiceStarter) {
			mGWServiceStarter.unregister();
		}
		mGWServiceStarter = new GWServiceStarter(this);
		mGWServiceStarter.register();

		// register broadcast receiver
		btStateListener = new BluetoothStateListener(this);
		btStateListener.register();

		// The receiver only hears later state changes, so Bluetooth that is already on and granted
		// is handled once here.
		if (permissionsUtility.isBluetoothEnabled(this) && permissionsUtility.isBluetoothAppGranted(this))
			onBluetoothEnabled();
	}

	private final class BluetoothStateListener extends BroadcastReceiver {
		private final WeakReference<NielsenMobileApp> wApp;

		public BluetoothStateListener(final NielsenMobileApp app) {
			wApp = new WeakReference<NielsenMobileApp>(app);
		}

		@Override
		public void onReceive(final Context ctx, final Intent intent) {
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
				final NielsenMobileApp app = wApp.get();
				if (app != null) {
					// A missing state extra is treated as STATE_OFF. Intermediate states match no
					// case but still refresh the location permission status below.
					final int state = intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
					switch(state) {
						case BluetoothAdapter.STATE_OFF:
							app.onBluetoothDisabled();
							break;
						case BluetoothAdapter.STATE_ON:
							app.onBluetoothEnabled();
							break;
					}
					// Update permission state
					setPermissionStatus(permissionsUtility.isLocationServiceEnabled(getApplicationContext()),
						permissionsUtility.isLocationFullPermissionGranted(getApplicationContext()));

				}
			}
		}
		public void register() {
			final NielsenMobileApp app = wApp.get();
			if (app != null) {
				final IntentFilter filter = new IntentFilter();
				filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
				ContextCompat.registerReceiver(app.getApplicationContext(), this, filter,  ContextCompat.RECEIVER_EXPORTED);
			}
		}
		public void unregister() {
			final NielsenMobileApp app = wApp.get();
			if (app != null) {
				app.getApplicationContext().unregisterReceiver(this);
			}
		}
	} // BluetoothStateListener

	private void startLocationStateListener() {
		// Update permission state
		boolean isLocationServicesEnabled = permissionsUtility.isLocationServiceEnabled(getApplicationContext());
		boolean isLocationPermissionEnabled = permissionsUtility.isLocationFullPermissionGranted(getApplicationContext());
		// Stores the current location values as the baseline that checkLocationPermissions
		// compares against later.
		params.putBoolPref(getApplicationContext(), "location_global_settings", isLocationServicesEnabled);
		params.putBoolPref(getApplicationContext(), "location_app_settings", isLocationPermissionEnabled);
		String locationPermissions = permissionsUtility.getLocationPermission(getApplicationContext(), meterSdkNames);
		params.putStringPref(getApplicationContext(), "location_string_settings", locationPermissions);

		// unregister an existing broadcast receiver first
		if (null != locationStateListener) {
			locationStateListener.unregister();
		}

		// register broadcast receiver
		locationStateListener = new LocationStateListener(this);
		locationStateListener.register();

		// Monitor to check location permission Retrieves the current app operation permission
		AppOpsManager appOps = (AppOpsManager) getApplicationContext().getSystemService(Context.APP_OPS_SERVICE);

		// Get a listener that would be notified when the given permission for the package changes.
		AppOpsManager.OnOpChangedListener changedListener = new AppOpsManager.OnOpChangedListener() {
			@Override
			public void onOpChanged(String s, String s1) {
				checkLocationPermissions();
			}
		};

		// Registers a callback to watch for changes to given app ops for a given package
		appOps.startWatchingMode(AppOpsManager.OPSTR_FINE_LOCATION, getApplicationContext().getPackageName(), changedListener);
	}

	private final class LocationStateListener extends BroadcastReceiver {
		private final WeakReference<NielsenMobileApp> wApp;

		public LocationStateListener(final NielsenMobileApp app) {
			wApp = new WeakReference<NielsenMobileApp>(app);
		}

		@Override
		public void onReceive(final Context ctx, final Intent intent) {
			if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
				final NielsenMobileApp app = wApp.get();
				if (app != null) {
					// Provider changes do not change the Bluetooth state; only the location
					// comparison runs.
					checkLocationPermissions();
				}
			}
		}
		public void register() {
			final NielsenMobileApp app = wApp.get();
			if (app != null) {
				final IntentFilter filter = new IntentFilter();
				filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
				ContextCompat.registerReceiver(app.getApplicationContext(), this, filter,  ContextCompat.RECEIVER_EXPORTED);
			}
		}
		public void unregister() {
			final NielsenMobileApp app = wApp.get();
			if (app != null) {
				app.getApplicationContext().unregisterReceiver(this);
			}
		}
	} // LocationStateListener

	private void checkLocationPermissions() {
		boolean isLocationEnabled, isLocationPermitted;
		boolean isLocationServicesEnabled = permissionsUtility.isLocationServiceEnabled(getApplicationContext());
		boolean isLocationPermissionEnabled = permissionsUtility.isLocationFullPermissionGranted(getApplicationContext());
		String locationPermissions = permissionsUtility.getLocationPermission(getApplicationContext(), meterSdkNames);

		isLocationEnabled = params.getBoolPref(getApplicationContext(), "location_global_settings", false);
		isLocationPermitted = params.getBoolPref(getApplicationContext(), "location_app_settings", false);
		String locationStrings = params.getStringPref(getApplicationContext(), "location_string_settings", "");
		// Any difference between live and stored values, for example stored global setting true
		// and live false, calls setPermissionStatus. Equal values do nothing.
		if (isLocationServicesEnabled != isLocationEnabled ||
			isLocationPermissionEnabled != isLocationPermitted ||
			!locationPermissions.equals(locationStrings)) {
			setPermissionStatus(isLocationServicesEnabled, isLocationPermissionEnabled);
		}
	}

	private void onBluetoothEnabled() {
		// Sent through LocalBroadcastManager, so only receivers inside this process see it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("nielsen.metersdk.intent.ACTION_BLUETOOTH_STATE_CHANGED"));
		Notificator.getInstance(this).dismissPermissionNotification(Notificator.NotificationType.BT_OFF);
	}

	private void onBluetoothDisabled() {
		showUI(getApplicationContext());
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("nielsen.metersdk.intent.ACTION_BLUETOOTH_STATE_CHANGED"));

		// check if Gateway is enabled
		MeterSdkParams meterSdkParams = MeterSdkParams.getInstance();
		String userSelectedMarket = MeterSdkPreferences.getString(this, "user_selected_market", "");
		// The permission notification is scheduled only when the gateway is enabled, the market is
		// "NO" and permission_notification is not yet set. Once set, later Bluetooth-off events
		// skip this block.
		if (meterSdkParams.getBoolPref(this, "gateway_is_enabled", false) &&
			userSelectedMarket.compareTo("NO") == 0 &&
			! meterSdkParams.getBoolPref(this, "permission_notification", false)) {

			// Use MeterSDKParams storage to make sure the user is only notified once for any
			// permission setting change.
			MeterSdkParams.getInstance().putBoolPref(this, "permission_notification", true);

			permissionsUtility.setNextAlarmPermissionNotificationShow(this, PermissionCheckReceiver.class);
		}
	}

	/**
	 * Only ITAM markets store the new location baseline and then run the getPermissionStatus
	 * command through MAFCommandProcessor. Other markets leave the stored values untouched, and
	 * JSON errors are printed and ignored.
	 */
	public void setPermissionStatus(boolean locationServiceEnabled, boolean locationFullPermissionGranted) {
		try {
			String userSelectedMarket = MeterSdkPreferences.getString(getApplicationContext(),
				"user_selected_market", "");
			if (localeUtils.isITAM(userSelectedMarket)) {
				params.putBoolPref(getApplicationContext(), "location_global_settings", locationServiceEnabled);
				params.putBoolPref(getApplicationContext(), "location_app_settings", locationFullPermissionGranted);
				String locationPermissions2 = permissionsUtility.getLocationPermission(getApplicationContext(), meterSdkNames);
				params.putStringPref(getApplicationContext(), "location_string_settings", locationPermissions2);
				JSONObject commandJSON = new JSONObject();
				commandJSON.put("cmd", "getPermissionStatus");
				mafCommandProcessor.processCommand(getApplicationContext(), commandJSON);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
