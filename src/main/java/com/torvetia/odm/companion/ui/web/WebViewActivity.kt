/*
 * Hosts the companion web app in a WebView and acts as the native end of its JavaScript bridge.
 * The page calls in through a WebAppInterface built around this activity and registered as
 * NativeJavascriptInterface, and the page's JSON messages are handled by the
 * JStoKtCallbacksInterface overrides. Native code answers by serialising command objects with gson
 * and passing them to window.NativeMessageHandler.postMessage through callWebViewJS. Tokens,
 * configuration, devices and settings go into SharedPref and MeterSdkParams, and view model
 * results come back through flows collected in lifecycleScope. Gateway start waits for the first
 * home page load and a passing permission check, and a find-a-meter session runs from
 * requestForFindAMeter through a 60-second countdown to a reported outcome. Receivers are paired
 * with lifecycle callbacks: mesh broadcasts from onCreate to onDestroy, system state from onStart
 * to onStop, and finder broadcasts from onResume to onPause.
 */
package com.torvetia.odm.companion.ui.web

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.torvetia.meter.ITAMHeartbeatUtil
import com.torvetia.meter.LoginHelperFactory
import com.torvetia.meter.eula.Eula
import com.torvetia.meter.eula.EulaUtil
import com.torvetia.meter.models.compliance.ParamItem
import com.torvetia.meter.repository.ComplianceRepository
import com.torvetia.meter.service.ComplianceAPIService
import com.torvetia.mqcp.mqttsn_gateway.GatewayAdapter
import com.torvetia.odm.R
import com.torvetia.odm.SingleApp
import com.torvetia.odm.companion.data.local.sharedpref.SharedPref
import com.torvetia.odm.companion.extension.panelistIdToPanelistId
import com.torvetia.odm.companion.model.api.APIResult
import com.torvetia.odm.companion.model.api.finder.MeterFinderRequest
import com.torvetia.odm.companion.model.api.finder.MeterFinderResponse
import com.torvetia.odm.companion.model.gateway.Device
import com.torvetia.odm.companion.model.jsbridgemodel.appconfig.AppConfigData
import com.torvetia.odm.companion.model.jsbridgemodel.appconfig.GetAppConfig
import com.torvetia.odm.companion.model.jsbridgemodel.auth.id_token_data.IdTokenData
import com.torvetia.odm.companion.model.jsbridgemodel.auth.update.TokenData
import com.torvetia.odm.companion.model.jsbridgemodel.auth.update.UpdateToken
import com.torvetia.odm.companion.model.jsbridgemodel.auth.update.UpdateTokenData
import com.torvetia.odm.companion.model.jsbridgemodel.avatar.SetProfilePicture
import com.torvetia.odm.companion.model.jsbridgemodel.backbutton.BackButtonEnable
import com.torvetia.odm.companion.model.jsbridgemodel.callus.CallUs
import com.torvetia.odm.companion.model.jsbridgemodel.closeapp.CloseApplication
import com.torvetia.odm.companion.model.jsbridgemodel.device.DeviceCharacteristics
import com.torvetia.odm.companion.model.jsbridgemodel.device.DeviceData
import com.torvetia.odm.companion.model.jsbridgemodel.findameter.fam_devices.FAMDeviceList
import com.torvetia.odm.companion.model.jsbridgemodel.findameter.finderenable.SendFindMeterEnabled
import com.torvetia.odm.companion.model.jsbridgemodel.findameter.meterconfig.RequestForFindAMeter
import com.torvetia.odm.companion.model.jsbridgemodel.findameter.metersignal.MeterSignal
import com.torvetia.odm.companion.model.jsbridgemodel.findameter.metersignal.SetFindMeterSignal
import com.torvetia.odm.companion.model.jsbridgemodel.findameter.meterstate.MeterState
import com.torvetia.odm.companion.model.jsbridgemodel.findameter.meterstate.SetFindMeterState
import com.torvetia.odm.companion.model.jsbridgemodel.findameter.sound.PlayBeepSound
import com.torvetia.odm.companion.model.jsbridgemodel.findameter.sound.SoundData
import com.torvetia.odm.companion.model.jsbridgemodel.inappsettings.SetInAppSettings
import com.torvetia.odm.companion.model.jsbridgemodel.notification.LocalNotification
import com.torvetia.odm.companion.model.jsbridgemodel.notification.LocalizedMessage
import com.torvetia.odm.companion.model.jsbridgemodel.notification.Notification
import com.torvetia.odm.companion.model.jsbridgemodel.notification.NotificationData
import com.torvetia.odm.companion.model.jsbridgemodel.notification.NotificationNavigate
import com.torvetia.odm.companion.model.jsbridgemodel.permission.redirect_to.RedirectToNielsenSettings
import com.torvetia.odm.companion.model.jsbridgemodel.permission.set_permission_status.PermissionStatusCMD
import com.torvetia.odm.companion.model.jsbridgemodel.permission.set_permission_status.PermissionStatusData
import com.torvetia.odm.companion.model.jsbridgemodel.permission.user_request.PermissionDetails
import com.torvetia.odm.companion.model.jsbridgemodel.user.CurrentUserProfile
import com.torvetia.odm.companion.model.jsbridgemodel.wearreminder.crud.add.AddWearReminder
import com.torvetia.odm.companion.model.jsbridgemodel.wearreminder.crud.add.ReminderData
import com.torvetia.odm.companion.model.jsbridgemodel.wearreminder.setpermissionstatus.SetPermissionStatus
import com.torvetia.odm.companion.model.jsbridgemodel.webviewcall.OpenWebBrowser
import com.torvetia.odm.companion.model.set_app_config.SetAppConfig
import com.torvetia.odm.companion.ui.BaseActivity
import com.torvetia.odm.companion.ui.web.model.AppConfigModel
import com.torvetia.odm.companion.util.CommonMethods
import com.torvetia.odm.companion.util.CountdownTimer
import com.torvetia.odm.companion.util.NCAConfig
import com.torvetia.odm.companion.util.appsettings.AppSettingsAPIService
import com.torvetia.odm.companion.util.echo.EchoEvent
import com.torvetia.odm.companion.util.gateway.AppUpgrade
import com.torvetia.odm.companion.util.gateway.FileLogger
import com.torvetia.odm.companion.util.gateway.RenewGatewayCertificateAlarmUtil
import com.torvetia.odm.companion.util.wear_reminder.WearReminderUtil
import com.torvetia.odm.databinding.ActivityCompanionWebviewBinding
import com.torvetia.odm.metersdkapplication.EulaActivity
import com.scottyab.rootbeer.RootBeer

import java.util.Base64

import kotlin.math.abs
import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nielsen.metersdk.fdl.FDL
import nielsen.metersdk.utilities.BooleanUtil
import nielsen.metersdk.utilities.CrashlyticsUtil
import nielsen.metersdk.utilities.EulaNames
import nielsen.metersdk.utilities.MeterSdkNames
import nielsen.metersdk.utilities.MeterSdkParams
import nielsen.metersdk.utilities.MeterSdkPreferences
import nielsen.metersdk.utilities.PermissionsUtility
import nielsen.metersdk.utilities.TokenUtil

import org.eclipse.paho.mqttsn.gateway.client.utils.Utils
import org.json.JSONObject

class WebViewActivity : BaseActivity(),
    JStoKtCallbacksInterface {

    /**
     * Shared PermissionsUtility instance whose checks feed the compliance reports sent from
     * onResume and from each system state change.
     */
    val permissionUtil = PermissionsUtility.getInstance()
    lateinit var viewModel: WebViewViewModel
    private lateinit var binding: ActivityCompanionWebviewBinding
    private lateinit var gwAdaptor: GatewayAdapter
    private lateinit var appSettingsAPIService: AppSettingsAPIService

    private var bBootStarter = false

    private var mMediaPlayer: MediaPlayer? = null

    private var fileLogger: FileLogger? = null
    /**
     * Root detection helper; its isRooted result is reported as the rooted compliance parameter on
     * every resume.
     */
    val rootBeer = RootBeer(this)
    private val complianceAPIService = ComplianceAPIService(ComplianceRepository())
    /**
     * Meter chosen by requestForFindAMeter. While it is null, setFindMeterEnabled returns at once,
     * the timer's retry does nothing, and onDestroy skips switching the finder off.
     */
    private var device: Device? = null
    /**
     * Set by the page through backButtonEnable; while false, onBackPressed ignores the hardware
     * back key entirely.
     */
    private var backButtonEnabled = true
    private val meterSdkNames = MeterSdkNames.getInstance()
    private val eulaNames = EulaNames.getInstance()

    val params: MeterSdkParams = MeterSdkParams.getInstance()
    private val eulaUtil = EulaUtil.getInstance()

    /**
     * Log prefix used when updateCountryLocaleCode receives no country id.
     */
    private val UPDATE_COUNTRY_CODE = "updateCountryLocaleCode - countryId: "

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCompanionWebviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        this.supportActionBar?.hide()

        // Initialises the shared MeterSdkParams with this package before any preference is read or
        // written through it; companion_mode and the business unit value are rewritten on every
        // creation.
        params.init(this, packageName)
        params.putBoolPref(this, "companion_mode", true)
        params.putStringPref(this, "x-odm-business-unit", "NCA")


        // Every repository is taken from the SingleApp application object and handed to the
        // factory, so the view model is built around the application's instances.
        val appSettingsRepository = (application as SingleApp).appSettingsRepository
        appSettingsAPIService = AppSettingsAPIService(appSettingsRepository)

        val appUserRepository = (application as SingleApp).appUserRepository
        val profileRepository = (application as SingleApp).profileRepository
        val installRepository = (application as SingleApp).installRepository
        val finderRepository = (application as SingleApp).finderRepository
        val certificateRepository = (application as SingleApp).certificateRepository
        val famStatusRepository = (application as SingleApp).famStatusRepository
        val preferencesRepository = (application as SingleApp).preferencesRepository
        val wearRemindersRepository = (application as SingleApp).wearRemindersRepository
        val localAvatarRepository = (application as SingleApp).localAvatarRepository
        val notificationsRepository = (application as SingleApp).notificationsRepository
        val permissionStatusRepository = (application as SingleApp).permissionStatusRepository
        val factory = WebViewViewModelFactory(
            appUserRepository,
            profileRepository,
            installRepository,
            finderRepository,
            certificateRepository,
            appSettingsRepository,
            famStatusRepository,
            preferencesRepository,
            wearRemindersRepository,
            localAvatarRepository,
            notificationsRepository,
            permissionStatusRepository,
        )
        // ViewModelProvider returns the existing view model after a configuration change; the
        // factory is only used when none exists yet.
        viewModel = ViewModelProvider(this, factory).get(
            WebViewViewModel::class.java
        )

        viewModel.addAnonymousUser()
        viewModel.saveFCMToken()

        // Must be assigned before anything touches gwAdaptor, including the countdown timer's tick
        // listener, because reading an unassigned lateinit property throws.
        gwAdaptor = GatewayAdapter.getInstanceBridge(this)

        // set the received boot starter flag.
        bBootStarter = intent.getBooleanExtra("com.torvetia.mqttsn.servicerestart", false)
        val internal = applicationContext.filesDir.path
        fileLogger = FileLogger(this, internal, 5 * 1024 * 1024L)
        // Registered through LocalBroadcastManager, so only intents sent inside this app process
        // reach mMeshBroadcastReceiver; it stays registered until onDestroy.
        val f = Utils.createIntentFilters()
        LocalBroadcastManager.getInstance(this).registerReceiver(mMeshBroadcastReceiver, f)

        // Loads the page and installs the bridge after the view model exists, so page callbacks
        // that use the view model find it set.
        initWebView()

        // The three flow collectors start last, after the view model they collect from has been
        // created.
        listenGatewayConfigFlow()
        listenWearRemindersFlow()
        listenWebAuthUpdateFlow()
    }

    /**
     * Property initialisers run at construction, before onCreate, so this receiver already exists
     * when onCreate registers it.
     */
    private val mMeshBroadcastReceiver: BroadcastReceiver = MeshBroadcastReceiver()

    /**
     * Reads whether the runtime notification permission request is enabled.
     */

    private fun checkRuntimePermission(context: Context): Boolean {
        val notificationRuntimePermissionEnabled =
            params.getBoolPref(context, meterSdkNames.REQUEST_RUNTIME_NOTIFICATION_EMM, true)
        return notificationRuntimePermissionEnabled
    }


    /**
     * update the country locale code
     */
    fun updateCountryLocaleCode(countryId: String?) {
        // A null or empty id only logs a warning, so any previously stored x-odm-country-code is
        // kept.
        if (countryId.isNullOrEmpty()) {
            FDL.w(TAG, UPDATE_COUNTRY_CODE + countryId)
        } else {
            params.putStringPref(this, "x-odm-country-code", countryId)
        }
    }

    private fun handleEula(
        panelist_id: String?,
        mobile_id: String?,
        deviceLabel: String?,
        countryId: String?,
        eulaVersion: String?,
        eulaLinks: List<Eula?>?
    ) {
        // The login helper handles the panelist's EULA first; the device and country preferences
        // are written afterwards.
        val loginHelper = LoginHelperFactory.getInstance().loginHelper
        loginHelper.handleEula(this, panelist_id)

        params.putStringPref(this, "mobile_id", mobile_id)
        params.putStringPref(this, "devicelabel", deviceLabel)
        updateCountryLocaleCode(countryId)
        // Version and link list are written only when present, so a null leaves the earlier stored
        // values untouched.
        if (eulaVersion != null) {
            params.putStringPref(this, eulaNames.PREFERENCE_EULA_VERSION, eulaVersion)
        }
        if (eulaLinks != null) {
            eulaUtil.saveEULALinks(this, eulaLinks)
        }
    }

    /**
     * Pairs with onStart, where stateChangeReceiver is registered. Any beep is stopped and the
     * page is told it is off, so its sound state matches while the app is in the background.
     */
    override fun onStop() {
        super.onStop()
        unregisterReceiver(stateChangeReceiver)
        sendBeepSoundStatusToWeb(false)
        stopBeepSound()
    }

    @SuppressLint("MissingPermission")
    override fun onResume() {
        super.onResume()
        // FDL.sendFDL is called with the "start" reason on every resume, as performSendFeedBack
        // does with "feedback".
        FDL.forceSending(this)
        FDL.sendFDL(this, "start")

        // The adapter is switched on directly only below API 31 (S); from S on, this call needs
        // the BLUETOOTH_CONNECT runtime permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            bluetoothAdapter.enable()
        }

        val pref = SharedPref

        // batteryOptRequest is a one-shot flag. When it is set, the battery optimisation outcome
        // is reported once on return here, and the flag is cleared so later resumes do not report
        // it again.
        if (pref.read("batteryOptRequest", false)) {
            Log.d(TAG, "Battery Opt Permission: ${isIgnoringBatteryOptimizations()}")
            if (isIgnoringBatteryOptimizations()) {
                batteryOptPermissionGranted()
            }else{
                batteryOptPermissionDeny()
            }
            pref.write("batteryOptRequest", false)
        }

        val filter = IntentFilter()
        filter.addAction("com.torvetia.mqttsn.bluetooth")

        // Finder broadcasts are received only while resumed, and RECEIVER_NOT_EXPORTED stops other
        // apps from delivering this action; the receiver is unregistered in onPause.
        ContextCompat.registerReceiver(this, findAMeterReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        // Resends refreshed tokens to the page on each resume while the refresh flag is set.
        checkRefreshToken()

        // Settings and gateway start wait until the home page has loaded at least once. The flag
        // persists in SharedPref, so after the first load every resume runs them.
        if (pref.read("home_page_loaded", false)) {
            getInAppSettings()
            checkPermissionAndStartGateway()
        }

        viewModel.syncFAMStatus()
        saveHeartBeatData()

        // The foreground heartbeat is sent only after heartBeatCall has set HOMEPAGE_LOADED.
        if (params.getBoolPref(this, MeterSdkNames.getInstance().HOMEPAGE_LOADED, false)) {
            ITAMHeartbeatUtil.getInstance()
                .sendNCAHeartbeat(this, ITAMHeartbeatUtil.EMMHeartbeatReason.ENTER_FOREGROUND)
        }


        // Nine parameters are reported here, including rooted and alarmsAndReminders, which the
        // state-change receiver does not send; the trailing false is passed the same way there.
        complianceAPIService.postCompliance(this, listOf(
            ParamItem("powerSavingMode", if (powerSavingMode()) "on" else "off"),
            ParamItem("rooted", rootBeer.isRooted.toString()),
            ParamItem("locationService", if(permissionUtil.isLocationServiceEnabled(this)) "enabled" else "disabled"),
            ParamItem("locationPermission", permissionUtil.locationPermission(this)),
            ParamItem("bluetoothPermission", permissionUtil.getBluetoothAppString(this)),
            ParamItem("batteryOptimizationPermission", if(permissionUtil.ignoreBatteryOpt(this)) "allowed" else "denied"),
            ParamItem("alarmsAndRemindersPermission", if(alarmsAndRemindersAllowed()) "allowed" else "denied"),
            ParamItem("bluetoothService", if(permissionUtil.isBluetoothEnabled(this)) "on" else "off"),
            ParamItem("pushNotificationPermission", if(permissionUtil.postNotification(this)) "allowed" else "denied"),
        ), false)
        Log.d(TAG, "Power Saving Mode: ${powerSavingMode()}")

        // App settings are posted on every resume and again after each system state broadcast.
        callAppSettingsAPI()
    }

    /**
     * Reads and stores the permission status and forwards it to echoCall. The install-then-gateway
     * sequence starts only when checkAll passes; otherwise the gateway is marked disabled with
     * health "notStarted". Called from onResume and initBridge.
     */
    private fun checkPermissionAndStartGateway() {
        FDL.d(TAG, "Check Permission, call install api, and start gateway")
        getPermissionsStatusAndSaveInDB {
            SingleApp.echoCall?.callForPermissions(it)
            if(it.checkAll()){
                callInstallAndStartGateway()
            }else{
                params.putBoolPref(this,
                    meterSdkNames.GATEWAY_IS_ENABLED, false)
                params.putStringPref(this, meterSdkNames.GW_HEALTH_STATUS, "notStarted")
            }
        }
    }

    /**
     * Needs a stored id token. With no auth data or a null idToken it only logs, and the gateway
     * is not started.
     */
    private fun callInstallAndStartGateway() {
        FDL.d(TAG,"callInstallAndStartGateway->callInstall")
        val authData = SharedPref.readAuthData()

        if (authData != null) {
            authData.idToken?.let {
                // The gateway starts only after the install API returns details; a null result
                // ends the sequence without a log.
                viewModel.callInstall((application as SingleApp).applicationID, it) {installDetails ->
                    if (installDetails != null){
                        Log.d(TAG, "Install API success")
                        // companionAppConnectDelay falls back to 10 when the install response
                        // lacks it, and the value is saved to SharedPref.
                        val timer = installDetails.companionAppConnectDelay ?: 10
                        SharedPref.write("companionAppConnectDelay", timer)
                        startGatewayService()
                    }
                }
                // Returns so that the null-auth log below is reached only when no id token was
                // found.
                return
            }
        }
        FDL.d(TAG,"callInstallAndStartGateway->readAuthData null")
    }

    /**
     * Six values are sent as strings. bluetoothPermission is "Allowed" or "Denied" taken from
     * bluetoothEnabled, while nearbyDevicePermission carries bluetoothAllowed as true or false.
     */
    private fun callAppSettingsAPI() {
        appSettingsAPIService.appSettings((application as SingleApp).applicationID, mapOf(
            "locationPermission" to locationPermissionAppSettings(),
            "batteryOptimizationPermission" to isIgnoringBatteryOptimizations().toString(),
            "notificationsPermission" to getNotificationStatus().toString(),
            "nearbyDevicePermission" to bluetoothAllowed().toString(),
            "bluetoothPermission" to if (bluetoothEnabled()) "Allowed" else "Denied",
            "powerSavingMode" to powerSavingMode().toString()
        ))
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the finder receiver registration in onResume.
        unregisterReceiver(findAMeterReceiver)
    }

    /**
     * Unlike checkPermissionAndStartGateway, this skips the install API and goes straight to
     * gateway configuration. Both flags default to true and are passed through to the permission
     * read.
     */
    fun updatePermissionsStartGateway(saveInDB: Boolean = true, sendToWeb: Boolean = true){
        getPermissionsStatusAndSaveInDB(saveInDB, sendToWeb) {
            SingleApp.echoCall?.callForPermissions(it)
            if(it.checkAll()){
                startGatewayService()
            } else {
                params.putBoolPref(this,
                    meterSdkNames.GATEWAY_IS_ENABLED, false)
                params.putStringPref(this, meterSdkNames.GW_HEALTH_STATUS, "notStarted")
            }
        }
    }

    /**
     * Fetches the gateway config from the view model. On success it marks health "running", hands
     * the config to the adapter and schedules the certificate renewal alarm; a null config only
     * logs and leaves the health value as it was.
     */
    private fun startGatewayService(){
        viewModel.getGWConfig {
            if (it != null) {
                params.putStringPref(this,meterSdkNames.GW_HEALTH_STATUS, "running")
                gwAdaptor.initializeGWWithConfig(it)
                RenewGatewayCertificateAlarmUtil.addAlarm(this, 89974);
                Log.i(TAG, "Gateway Config: \n$it")
                FDL.d(TAG,"Gateway Configured")
            } else {
                FDL.d(TAG,"Gateway configuration not available")
            }
        }
    }

    override fun onStart () {
        super.onStart()
        // The five actions below each route to their own handler in stateChangeReceiver, which is
        // registered until onStop.
        val filter = IntentFilter()
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED)
        filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)

        ContextCompat.registerReceiver(
            this,
            stateChangeReceiver,
            filter,
            ContextCompat.RECEIVER_EXPORTED
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMeshBroadcastReceiver)

        // If a meter was selected, the finder is switched off so the gateway and page leave search
        // mode before the WebView is stopped and destroyed.
        if (device != null) {
            setFindMeterEnabled(false)
        }
        binding.webview.stopLoading()
        binding.webview.destroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // With the back button disabled by the page, the key press is ignored. Otherwise any
        // finder session is switched off, then WebView history is walked back before the activity
        // itself closes.
        if(backButtonEnabled) {
            setFindMeterEnabled(false)
            if (binding.webview.canGoBack()) {
                binding.webview.goBack()
            } else {
                super.onBackPressed()
            }
        }
    }

/*************************************** WEB TO APP METHODS **********************************************************/

    override fun webBackButtonClicked(jsonObject: JSONObject) {
        // Logic to perform when back button is clicked from Web
        Log.d("NCA WebView", jsonObject.toString())
        // Stops the beep and tells the page, as onStop does.
        sendBeepSoundStatusToWeb(false)
        stopBeepSound()
    }


    /**
     * JSONObject: getAppConfigResponse
     * WebApp will pass the value of appConfigData with configJsonBase64Data
     * 1. Gather necessary details and save it to shared preference.
     * 2. EULA Data to be filtered for Native EULA UI.
     */
    override fun setAppConfig(jsonObject: JSONObject) {
        // configJsonBase64Data.appConfig holds standard Base64 of UTF-8 JSON; it is decoded and
        // parsed into AppConfigModel before the appName branch.
        val setAppConfig = gson.fromJson(jsonObject.toString(), SetAppConfig::class.java)
        val decoder = Base64.getDecoder()
        val bytes = decoder.decode(setAppConfig.configJsonBase64Data?.appConfig)
        val appConfigJsonData = String(bytes, Charsets.UTF_8)
        val appConfigModel = gson.fromJson(appConfigJsonData, AppConfigModel::class.java)

        // "EMM" hands the user to the native EULA flow. The stored values come from the ack block,
        // and this activity finishes right after starting EulaActivity.
        if (setAppConfig.configJsonBase64Data?.appName == "EMM") {
            val eulaList: MutableList<Eula?> = ArrayList()
            // Each ack EULA link becomes an Eula carrying its lang, text and version; the two
            // boolean arguments are the same for every entry.
            appConfigModel.body.tdcp?.cmd?.ack?.eulaLinks?.forEach {
            val eula = Eula(
                it?.lang, true,
                it?.text, it?.version, false)
                eulaList.add(eula)
            }
            val panelistId = appConfigModel.body.tdcp?.cmd?.ack?.panelistid
            // Mobile id and device label come from the first listed device only.
            val deviceId =
                appConfigModel.body.tdcp?.cmd?.ack?.devices?.get(0)?.mobileid
            val deviceLabel =
                appConfigModel.body.tdcp?.cmd?.ack?.devices?.get(0)?.name
            val countryId = appConfigModel.body.tdcp?.cmd?.ack?.countryid
            // The saved EULA version is the version of the first link.
            val eulaVersion = appConfigModel.body.tdcp?.cmd?.ack?.eulaLinks?.firstOrNull()?.version
            handleEula(panelistId, deviceId, deviceLabel, countryId, eulaVersion, eulaList)
            CrashlyticsUtil.getInstance().onCreate(this)
            val tokenUtil = TokenUtil.getInstance()
            tokenUtil.setAccessToken(
                this,
                setAppConfig.configJsonBase64Data?.authToken,
                Long.MAX_VALUE
            )
            startActivity(Intent(this, EulaActivity::class.java))
            finish()
        } else{

            // For any other appName, the raw config JSON is saved, then three endpoint links are
            // read from the first entry of each setParam list.
            NCAConfig.saveNCAConfig(appConfigJsonData)

            val panelistId = appConfigModel.body.tdcp?.cmd?.ack?.devices?.firstOrNull()?.mobileid

            // Each link falls back to the default NCA config when the received config lacks it;
            // with no serverPostDebugLogLinks, for example, fdl_url gets the default's first link.
            var value = appConfigModel.body.tdcp?.cmd?.setParam?.serverPostDebugLogLinks?.get(0)?.link
                ?: NCAConfig.readNCADefaultConfig(this).body.tdcp?.cmd?.setParam?.serverPostDebugLogLinks?.get(0)?.link
            params.putStringPref(this, "fdl_url", value);

            value = appConfigModel.body.tdcp?.cmd?.setParam?.heartbeatEndpointLinks?.get(0)?.link
                ?: NCAConfig.readNCADefaultConfig(this).body.tdcp?.cmd?.setParam?.heartbeatEndpointLinks?.get(0)?.link
            params.putStringPref(this, "heartbeat_url", value);

            value = appConfigModel.body.tdcp?.cmd?.setParam?.complianceEndpointLinks?.get(0)?.link
                ?: NCAConfig.readNCADefaultConfig(this).body.tdcp?.cmd?.setParam?.complianceEndpointLinks?.get(0)?.link
            params.putStringPref(this, "compliance_url", value);

            // A missing country code is stored as an empty string rather than left unchanged,
            // unlike updateCountryLocaleCode.
            value = appConfigModel.body.tdcp?.cmd?.ack?.countrycode ?: ""
            params.putStringPref(this, "x-odm-country-code", value);

            // The refresher token header is saved as the refresh token and is also set as the
            // access token.
            MeterSdkPreferences.putString(this, "prefKey_refreshToken", appConfigModel.headers.xOdmRefresherToken)
            TokenUtil.getInstance()
                .setAccessToken(this, appConfigModel.headers.xOdmRefresherToken, Long.MAX_VALUE)

            // mobile_id gets the first device's mobileid, held in panelistId, or an empty string
            // when there is none.
            params.putStringPref(this, "mobile_id", panelistId ?: "")
            params.putBoolPref(this, "companion_mode", true)
            params.putStringPref(this, meterSdkNames.APP_LOGIN_STATE, BooleanUtil.getInstance().LOGGED_IN)

            (application as SingleApp).ncaInit()

            // The screen check and the FCM token fetch run only after ncaInit.
            screenSizeEchoCall()

            viewModel.getFCMToken((application as SingleApp).applicationID)
        }
    }

    private fun screenSizeEchoCall(){
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        val width = displayMetrics.widthPixels

        // The device is reported only when both sizes are below 540 x 960: 480 x 800 is reported,
        // but 480 x 1000 is not. The pixel sizes are for the current orientation.
        if(width < 540 && height < 960){
            SingleApp.echoCall?.call(EchoEvent.UnsupportedScreen.value, "Identified signature of unsupported screen device, Width: $width, Height: $height")
        }else{
            Log.d(TAG, "Screen size supported $width - $height")
        }
    }

    override fun performCallUsAction(jsonObject: JSONObject) {
        val callUs = gson.fromJson(jsonObject.toString(), CallUs::class.java)
        val intent = Intent(Intent.ACTION_DIAL)
        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // involved.
        intent.data = Uri.parse("tel:" + callUs.data.phoneNumber)
        startActivity(intent)
    }

    override fun performSendFeedBack(jsonObject: JSONObject) {
        FDL.forceSending(this)
        FDL.sendFDL(this, "feedback")
    }

    override fun openWebBrowser(jsonObject: JSONObject) {
        val openWebBrowser = gson.fromJson(jsonObject.toString(), OpenWebBrowser::class.java)
        val intent = Intent(Intent.ACTION_VIEW)
        // The link goes to whichever app handles ACTION_VIEW for its scheme.
        intent.data = Uri.parse(openWebBrowser.data.link)
        startActivity(intent)
    }

    override fun closeApplication(jsonObject: JSONObject) {
        val closeApplication = gson.fromJson(jsonObject.toString(), CloseApplication::class.java)
        closeApplication.let {
            // Termination is the default: a missing closeAppData or terminate flag exits the whole
            // process, and only an explicit false just finishes this activity.
            if (it.closeAppData?.terminate != false) {
                System.exit(0)
            } else {
               finish()
            }
        }
    }


    override fun backButtonEnable(jsonObject: JSONObject) {
        val backButtonEnable = gson.fromJson(jsonObject.toString(), BackButtonEnable::class.java)
        // A missing enable value leaves the back button enabled.
        val enable = backButtonEnable.backButtonData?.enable?: true
        backButtonEnabled = enable
    }

    @SuppressLint("HardwareIds")
    override fun getDeviceCharacteristics(jsonObject: JSONObject) {
        // ANDROID_ID fills two fields of DeviceData, and the FCM token becomes an empty string
        // until one has been saved.
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

        val deviceData = DeviceData(
            "3.0.0 (2000011004)",
            Build.BRAND,
            Build.DEVICE,
            CommonMethods.determineDeviceType(this),
            SharedPref.read("fcm_token","") ?: "",
            androidId,
            Build.MANUFACTURER,
            androidId,
            Build.MODEL,
            "Android",
            "Android ${Build.VERSION.RELEASE}"
        )

        val deviceCharacteristics = DeviceCharacteristics(
            "setDeviceCharacteristics",
            deviceData
        )
        val deviceCharacteristicsJson = gson.toJson(deviceCharacteristics)
        // The reply goes back to the page as a setDeviceCharacteristics command.
        callWebViewJS("postMessage", deviceCharacteristicsJson, deviceCharacteristicsResponse)
    }

    private fun listenGatewayConfigFlow() {
        lifecycleScope.launch {
            // CREATED keeps the collector running from onCreate until the activity is destroyed.
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                collectGatewayConfig(this@WebViewActivity)
            }
        }
    }

    fun clearCookies() {
        // Clears every cookie in the shared CookieManager, and flush writes the change to storage
        // at once.
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
    }

    // JS Bridge Initiation
    override fun initBridge(jsonObject: JSONObject) {
        // Runs when the page's bridge is ready. App config goes out first, then settings, then the
        // gateway check if the home page has loaded before.
        FDL.d(TAG,"initBridge under enter in companion app")
        getAppConfig()
        getInAppSettings()
        if (SharedPref.read("home_page_loaded", false)) {
            checkPermissionAndStartGateway()
        }
        // A launch from a notification tap carries notification_navigate, which tells the page to
        // open the push notification view.
        if (intent.getBooleanExtra("notification_navigate", false)) {
            val notificationNavigate = NotificationNavigate("openPushNotification")
            val json = gson.toJson(notificationNavigate)
            callWebViewJS("postMessage", json, initBridgeResponse)
        }

    }

    override fun setEnvEndpoints(jsonObject: JSONObject) {
        val pref = SharedPref

        // Only the data object is stored as a string; getJSONObject throws JSONException when the
        // message has none.
        pref.write("setEnvEndpoints", jsonObject.getJSONObject("data").toString(), true)
    }

    override fun homeScreenLoaded(jsonObject: JSONObject) {
        val pref = SharedPref

        // Permissions and gateway start are triggered only by the first home page load; later
        // starts come through onResume and initBridge.
        if (!pref.read("home_page_loaded", false)) {
            updatePermissionsStartGateway()
        }
        // Written after the check, so the first-load test above still sees the old value.
        pref.write("home_page_loaded", true)

        FDL.d(TAG,"homeScreenLoaded in companion app")
        heartBeatCall()
    }

    private fun heartBeatCall(){
        // HOMEPAGE_LOADED enables the foreground heartbeat in onResume. The onboarding heartbeat
        // is sent once, 2000 ms later, and its flag is set immediately, so a second home load
        // inside that delay does not queue another.
        params.putBoolPref(this, MeterSdkNames.getInstance().HOMEPAGE_LOADED, true)
        if (!params.getBoolPref(this, MeterSdkNames.getInstance().ONBOARDING_HEARTBEAT, false)) {
            val activity = this
            Handler(Looper.getMainLooper()).postDelayed({
                ITAMHeartbeatUtil.getInstance()
                    .sendNCAHeartbeat(activity, ITAMHeartbeatUtil.EMMHeartbeatReason.ONBOARDING_COMPLETE)
            }, 2000)

            params.putBoolPref(this, MeterSdkNames.getInstance().ONBOARDING_HEARTBEAT, true)
        }
    }

    @SuppressLint("HardwareIds")
    private fun getAppConfig() {
        // The FCM token is read with a null default, so it is sent as null until one has been
        // saved.
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        val getAppConfig = GetAppConfig(
            "getAppConfig",
            AppConfigData(
                "3.0.0 (2000011004)",
                androidId,
                androidId,
                SharedPref.read("fcm_token", null),
                "Android-${Build.VERSION.RELEASE}",
            )
        )

        val appConfigJson = gson.toJson(getAppConfig)
        callWebViewJS("postMessage", appConfigJson, appConfigResponse)
    }

    /**
     * Update Token - Web to App JS Interface
     */

    override fun updateToken(jsonObject: JSONObject) {

        FDL.d(TAG,"updateToken")

        val updateTokenData = gson.fromJson(jsonObject.toString(), UpdateTokenData::class.java)

        FDL.d(TAG,"updateTokenData received")

        val decoder = Base64.getDecoder()
        // token_data holds standard Base64 of the token JSON; the decoded JSON is stored as
        // auth_token_data before it is parsed.
        val tokenJsonData = String(decoder.decode(updateTokenData.data.token_data), Charsets.UTF_8)
        FDL.d(TAG,"tokenJsonData decoded")


        val pref = SharedPref

        pref.write("auth_token_data", tokenJsonData, true)

        //Panelist id for App Settings
        val gson = gson
        val data = gson.fromJson(tokenJsonData, UpdateToken::class.java)
        // The payload is the second of the three dot-separated JWT parts
        // (header.payload.signature).
        var encodedIdToken = data.idToken.split(".")[1]
        encodedIdToken = encodedIdToken.trim()
        // Padding is restored from the length modulo 4: a 10-character payload gets "==" and an
        // 11-character one gets "=", while remainders 0 and 1 are only logged and the payload is
        // left as it is.
        when (encodedIdToken.length % 4) {
            0 -> {
                Log.d(TAG, "Not Valid")
            }
            1 -> {
                Log.d(TAG, "Not Valid")
            }
            2 -> {
                encodedIdToken = "$encodedIdToken=="
            }
            3 -> {
                encodedIdToken = "$encodedIdToken="
            }
        }
        // A JWT's parts are base64url.
        val decodedBytes =
            Base64.getUrlDecoder().decode(encodedIdToken)
        val idToken = String(decodedBytes, Charsets.UTF_8)
        val authDataObj = gson.fromJson(idToken, IdTokenData::class.java)
        data.idTokenData = authDataObj

        // The id token's cognitoUsername becomes both current and panelist id, written to
        // SharedPref and to the SDK preferences.
        pref.write("current_panelist_id", authDataObj.cognitoUsername)
        pref.write("panelist_id", authDataObj.cognitoUsername)
        pref.write("household_id", data.householdId)
        pref.write("loginStatus", true)

        params.putStringPref(this, "current_panelist_id", authDataObj.cognitoUsername)
        params.putStringPref(this, "panelist_id", authDataObj.cognitoUsername)
        params.putStringPref(this, "household_id", data.householdId)

        // The view model receives both the raw JSON and the parsed token, including its decoded id
        // token data.
        viewModel.updateAuthPreferencesFromWeb(tokenJsonData, data)

    }

    private fun listenWebAuthUpdateFlow() {
        lifecycleScope.launch {
            // Same CREATED-scoped collection as the gateway config flow.
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                collectWebAuthUpdate(this@WebViewActivity)
            }
        }
    }

    override fun getPermissionStatus(jsonObject: JSONObject) {
        // Runs on the IO dispatcher and takes one of three paths. Stored auth data without the
        // upgrade autologin flag goes to afterMigration. A migrated app sends the permission
        // status, or reruns afterMigration while update_token_success is false. Anything else
        // starts the app upgrade migration.
        lifecycleScope.launch(Dispatchers.IO) {
            val pref = SharedPref
            if (!pref.read("xamarin_upgrade_autologin", false) &&
                !pref.read("auth_token_data", "", true).isNullOrEmpty()) {
                afterMigration()
            } else if (CommonMethods.appMigrated(this@WebViewActivity)){
                // update_token_success defaults to true. updateTokenOnAppUpgrade sets it to false
                // and setUpgradeSuccess sets it back, so until the page confirms, each request
                // repeats afterMigration.
                if (pref.read("update_token_success", true)) {
                    setPermissionStatus(permissionStatusDone)
                } else {
                    afterMigration()
                }
            } else {
                val appUpgrade = AppUpgrade(this@WebViewActivity)
                appUpgrade.doAppUpgradeMigration(appUpgradeMigrationCallback(this@WebViewActivity))
            }
        }
    }

    fun afterMigration() {
        // The permission status is read and stored without being sent to the page;
        // setPermissionStatus then sends it and runs the post-migration completion.
        getPermissionsStatusAndSaveInDB(sendToWeb = false) {
            setPermissionStatus(
                afterMigrationPermissionStatus(
                    this@WebViewActivity
                )
            )
        }
        // Avatars and notifications go out right away, without waiting for that completion.
        sendAvatarsToWeb()
        sendNotificationsToWeb()
    }


    private fun sendAvatarsToWeb() {
        viewModel.readAvatars {
            // Avatars are keyed by SubjectPanelistId, so a later row with the same id replaces an
            // earlier one, and a null list still sends an empty map.
            val listToSend = HashMap<String, String>()
            if (it != null) {
                for (localAvatar in it) {
                    listToSend[localAvatar.SubjectPanelistId] = localAvatar.avatar
                }
            }
            val jsonString = SetProfilePicture(
                "setProfilePicture", listToSend
            )
            val dataJson = gson.toJson(jsonString)

            callWebViewJS("postMessage", dataJson, avatarsResponse)
        }
    }
    private fun setPermissionStatus(completed: () -> Unit) {
        // The stored status is read on the IO dispatcher. callWebViewJS posts to the WebView, so
        // calling it from this background coroutine is allowed, and completed runs once the page's
        // script returns.
        lifecycleScope.launch(Dispatchers.IO) {
            val data =
                getPermissionStatusFromDB()

            val setPermission = PermissionStatusCMD(
                "setPermissionStatus",
                PermissionStatusData(
                    "Android",
                    Build.VERSION.RELEASE, data
                )
            )
            val jsonData = gson.toJson(setPermission)
            callWebViewJS(
                "postMessage",
                jsonData,
                setPermissionStatusResponse(completed)
            )
        }
    }

    private fun sendNotificationsToWeb() {
        viewModel.readNotifications {
            val localNotifications: ArrayList<Notification> =
                ArrayList()
            if (it != null) {
                val notifications = it
                for (notification in notifications) {
                    // Rows sharing an absolute notificationId form one batch: ids -7 and 7 with
                    // locales en and es give a single batch "7" with two localized messages. Each
                    // lookup searches the batches built so far in order.
                    val batchId = abs(notification.notificationId).toString()
                    val localNotification: Notification? =
                        localNotifications.firstOrNull { element: Notification -> element.batchId == batchId }
                    if (localNotification != null) {
                        localNotification.localizedMessages.add(
                            LocalizedMessage(
                                notification.locale,
                                notification.message.replace("\n", "\\n"),
                                notification.title
                            )
                        )
                    } else {
                        // The first row of a batch sets its ids, recipient, read and received
                        // times and deleted flag (true only for 1); later rows add only messages.
                        localNotifications.add(
                            Notification(
                                batchId, batchId, null, arrayListOf(
                                    LocalizedMessage(
                                        notification.locale,
                                        notification.message.replace("\n", "\\n"),
                                        notification.title
                                    )
                                ), notification.recipientId, notification.readAt,
                                notification.receivedAt, notification.deleted == 1
                            )
                        )
                    }
                }
            }

            val notificationData = NotificationData(
                "setLocalNotifications",
                LocalNotification(localNotifications)
            )
            val dataJson = gson.toJson(notificationData)
            callWebViewJS("postMessage", dataJson, notificationsResponse)
        }
    }

    fun updateTokenOnAppUpgrade(authTokenData: String) {
        // Encodes the token JSON in standard Base64, the form updateToken decodes, and sends it as
        // an updateToken command.
        val encoder = Base64.getEncoder()
        val tokenJsonBase64Data =
            encoder.encodeToString(authTokenData.toByteArray(Charsets.UTF_8))
        Log.d(TAG, "UpdateToken")
        val updateTokenData = UpdateTokenData("updateToken", TokenData(tokenJsonBase64Data))
        val dataJson = gson.toJson(updateTokenData)
        callWebViewJS("postMessage", dataJson, updateTokenResponse)
        // Setting the autologin flag and clearing update_token_success makes getPermissionStatus
        // rerun afterMigration until the page answers with setUpgradeSuccess.
        SharedPref.write("xamarin_upgrade_autologin", true)
        SharedPref.write("update_token_success", false)
    }

    override fun setUpgradeSuccess(jsonObject: JSONObject) {
        SharedPref.write("update_token_success", true)
    }

    private fun checkRefreshToken() {
        val pref = SharedPref
        // Acts only while id_token_refreshed is set. The stored auth data is re-serialised,
        // Base64-encoded and pushed as updateToken; the flag is not cleared here, so each resume
        // resends while it stays set.
        if (pref.read("id_token_refreshed", false)) {
            val tokenModel = pref.readAuthData()
            if (tokenModel == null) {
                FDL.d(TAG,"checkRefreshToken: readAuthData null")
                return
            }
            val encoder = Base64.getEncoder()
            val tokenJsonBase64Data =
                encoder.encodeToString(
                    gson.toJson(tokenModel)
                        .toByteArray(Charsets.UTF_8)
                )
            val data =
                UpdateTokenData("updateToken", TokenData(tokenJsonBase64Data))
            val dataJson = gson.toJson(data)
            callWebViewJS(
                "postMessage",
                dataJson,
                checkRefreshTokenResponse
            )
        }
    }

    override fun setMeterFound(jsonObject: JSONObject) {

    }

    override fun setSupportedFeatures(jsonObject: JSONObject) {

    }

    override fun managePermissions(jsonObject: JSONObject) {
        val redirectToNielsenSettings = gson.fromJson(jsonObject.toString(), RedirectToNielsenSettings::class.java)
        // Chooses the settings screen for the permission type the page names; any unlisted type
        // opens the app details page.
        when(redirectToNielsenSettings.data.permissionType){
            "nearbyDevice", "nearbyDeviceDL" -> {
                // For nearby devices, Bluetooth off with permission granted asks the user to turn
                // the adapter on; every other combination opens the app details page.
                if (!bluetoothEnabled()) {
                    if(bluetoothAllowed()) bluetoothAdapterCheck()
                    else openAppSetting()
                } else openAppSetting()
            }
            "notifications" -> {
                openAppSetting()
            }
            "location" -> {
                // Device-level location opens system location settings only when location is off.
                // App-level location opens them only when fine and background location are both
                // granted, and otherwise opens app settings.
                if (redirectToNielsenSettings.data.levelType == "device") {
                    if (!locationEnabled()) navigateToLocationSetting()
                    else openAppSetting()
                } else {
                    if (locationPermissionAllowed() &&
                        backgroundLocationPermissionAllowed()) navigateToLocationSetting()
                    else openAppSetting()
                }
            }
            "preciseLocation" -> {
                openAppSetting()
            }
            "batteryOptimization" -> {
                // Requests the battery exemption when it is not yet granted, and otherwise opens
                // the power-save settings.
                if(!isIgnoringBatteryOptimizations()) requestIgnoreBatteryOptPermission()
                else navigateToPowerSaveMode()
            }
            "alarmsAndReminders" -> requestAlarmsAndRemindersPermission()
            "network" -> openNetworkSetting()
            else -> openAppSetting()
        }
    }


    private fun openNetworkSetting() {
        startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
    }

    private fun openAppSetting() {
        // Opens this package's details screen; FLAG_ACTIVITY_NEW_TASK starts it in its own task.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(
            Uri.parse("package:$packageName")
        )
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    override fun requestUserForPermission(jsonObject: JSONObject) {
        val permissionDetails = gson.fromJson(jsonObject.toString(), PermissionDetails::class.java)
        // Names without a branch here, such as preciseLocation, are ignored.
        when (permissionDetails.data.permissionName) {
            "location" -> accessFineLocationPermission()
            "nearbyDevice" -> bluetoothConnectPermission()
            "notifications" -> notificationPermission()
            "batteryOptimization" -> requestIgnoreBatteryOptPermission()
            "alarmsAndReminders" -> requestAlarmsAndRemindersPermission()
        }
    }

    override fun saveDeviceList(jsonObject: JSONObject) {
        val pref = SharedPref
        // Stores the data object; requestForFindAMeter later reads devicesData to find the
        // selected meter.
        pref.write("devicesData", jsonObject.getJSONObject("data").toString(), true)
    }

    override fun logout() {
        val pref = SharedPref
        // Marks the user logged out in SharedPref and in the SDK login state, and reloads wear
        // reminders through the view model.
        pref.write("loginStatus", false)

        pref.read("wear_reminder_status", false)
        viewModel.getWearReminders()

        params.putStringPref(this, meterSdkNames.APP_LOGIN_STATE, BooleanUtil.getInstance().LOGGED_OUT)
    }

    override fun setCurrentUserProfile(jsonObject: JSONObject) {
        val currentUserProfile = gson.fromJson(jsonObject.toString(), CurrentUserProfile::class.java)
        // Written to both SharedPref and the SDK preferences, as updateToken does for the same
        // key.
        SharedPref.write("current_panelist_id", currentUserProfile.data.currentProfile)
        params.putStringPref(this, "current_panelist_id", currentUserProfile.data.currentProfile)
        FDL.d(TAG,jsonObject.toString())
    }


    override fun wearReminderOnOff(jsonObject: JSONObject) {
        val permissionStatus = gson.fromJson(jsonObject.toString(), SetPermissionStatus::class.java)
        // The status is on only when appLevel is exactly "on"; reminders are then reloaded so
        // their flow reflects the change.
        SharedPref.write("wear_reminder_status", permissionStatus.data.status.notifications.appLevel == "on")
        viewModel.getWearReminders()
    }

    override fun sendWearReminderDataToJS(jsonObject: JSONObject) {
        viewModel.getWearReminders()
    }


    private fun listenWearRemindersFlow() {
        lifecycleScope.launch {
            // Unlike the other two collectors, this one runs only while STARTED: it stops in
            // onStop and starts again in onStart.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                collectWearReminders(this@WebViewActivity)
            }
        }
    }


    override fun wearReminderCRUD(jsonObject: JSONObject) {
        val wearReminderDate = gson.fromJson(jsonObject.toString(), AddWearReminder::class.java)
        // Action types other than Add, Edit and Delete are ignored.
        when (wearReminderDate.data.actionType) {
            "Add" -> viewModel.saveWearReminder(wearReminderDate.data)
            "Edit" -> viewModel.updateWearReminder(wearReminderDate.data)
            "Delete" -> deleteWearReminder(wearReminderDate.data)
        }
    }

    private fun deleteWearReminder(data: ReminderData) {
        // Scheduled alarms for the reminder's days are cancelled, with the id as a Long, before
        // the stored row is removed.
        WearReminderUtil.cancelReminder(applicationContext, data.days, data.id.toLong())
        viewModel.deleteWearReminder(data.id)
    }


    fun getInAppSettings() {
        // get theme and language settings
        lifecycleScope.launch(Dispatchers.IO) {
            val themeAndLanguageSettings = viewModel.getThemeAndLanguageSettings()
            Log.d(TAG, "Language and Theme: ${themeAndLanguageSettings.data}")

            val language = themeAndLanguageSettings.data?.firstOrNull { it.keyU == "Language" }?.value
            // Language "0" maps to English and "1" to Spanish, and other values pass through. A
            // missing value means English for the UI only, because nothing is saved when language
            // is null.
            val languageToSave = when (language) {
                "0" -> "English"
                "1" -> "Spanish"
                null -> "English"
                else -> language
            }
            if (language != null) {
                viewModel.saveLanguage(languageToSave)
            }
            val themePref = themeAndLanguageSettings.data?.firstOrNull { it.keyU == "ColorThemePreference" }?.value

            val isSystemDarkMode = isDarkTheme(this@WebViewActivity)
            Log.d(TAG, "is System Dark: $isSystemDarkMode")
            // Theme "0" means light and "1" means dark, while "2" or any system-default spelling
            // resolves to the system's current mode; other values pass through. With no stored
            // theme, a dark system gives system-default-dark for the UI, and nothing is saved.
            var themeToSave = "system-default-dark"
            themePref?.let {
                when (it) {
                    "0" -> themeToSave = "light"
                    "1" -> themeToSave = "dark"
                    "2", "system default", "system-default", "system-default-dark", "system-default-light" -> {
                        themeToSave = if (isSystemDarkMode) "system-default-dark"
                        else "system-default-light"
                    }
                    else -> themeToSave = it
                }
            }?: run {
                themeToSave = if (isSystemDarkMode) "system-default-dark"
                else "system-default-light"
            }

            if (themePref != null) {
                viewModel.saveThemeBG(themeToSave)
            }

            // The UI update switches to the main thread after the reads done on IO.
            withContext(Dispatchers.Main) {
                updateInAppSettingsUi(themeToSave, languageToSave, this@WebViewActivity)
            }
        }
    }

    override fun getInAppSettings(jsonObject: JSONObject) {
        getInAppSettings()
    }

    override fun setInAppSettings(jsonObject: JSONObject) {
        val setInAppSettings = gson.fromJson(jsonObject.toString(), SetInAppSettings::class.java)
        // dark and light are saved directly. System-default variants are saved on IO and the theme
        // UI is refreshed on the main thread. Unknown theme or language values are only logged.
        when(setInAppSettings.data.theme){
            "dark","light" -> {
                viewModel.saveThemeBG(setInAppSettings.data.theme)
            }
            "system default", "system-default", "system-default-dark", "system-default-light" -> {
                lifecycleScope.launch(Dispatchers.IO) {
                    viewModel.saveTheme(setInAppSettings.data.theme)
                    withContext(Dispatchers.Main) {
                        refreshThemeUi(this@WebViewActivity)
                    }
                }
            }
            else -> Log.d("SetInAppSettings", "na")
        }
        when(setInAppSettings.data.language){
            "English" -> {
                viewModel.saveLanguage("English")
            }
            "Spanish" -> {
                viewModel.saveLanguage("Spanish")
            }
            else -> Log.d("SetInAppSettings", "na")
        }
    }

    /**
     * JSONObject: requestForFindAMeter
     * WebApp will pass the value of deviceID
     * Finds the stored device matching the given Device ID and keeps it for the meter finder.
     */
    override fun requestForFindAMeter(jsonObject: JSONObject) {

        val findAMeterData = gson.fromJson(jsonObject.toString(), RequestForFindAMeter::class.java)
        val sharedPreferences = SharedPref
        // Reads the list stored by saveDeviceList; first throws NoSuchElementException when no
        // device has the selected id.
        val devicesListJSON = sharedPreferences.read("devicesData", "", true)!!
        val deviceList = gson.fromJson(devicesListJSON, FAMDeviceList::class.java)
        val device = deviceList.deviceList.first { it.deviceId == findAMeterData.data.selectedMeterID }

        // The chosen meter is kept with findEnable true, but no search starts until
        // sendFindMeterEnabled.
        this.device = Device(
            device.deviceAddress,
            device.deviceId,
            device.deviceKey,
            device.deviceTime,
            true
        )

    }

    override fun sendFindMeterEnabled(jsonObject: JSONObject) {
        val findMeterEnabled = gson.fromJson(jsonObject.toString(), SendFindMeterEnabled::class.java)
        this.setFindMeterEnabled(findMeterEnabled.data.value)
    }

    private fun setFindMeterEnabled(enabled: Boolean) {
        // Without a selected meter, nothing happens.
        val device = device ?: return
        // Re-arms the single halfway retry used by the timer's tick listener for this session.
        famRetry = true
        device.findEnable = enabled
        gwAdaptor.setFinderEnabled(enabled, device)

        // On both enable and disable, the page is reset to idle with zero signal.
        this.setFindMeterState("idle")
        this@WebViewActivity.showSignalOnUI(0)

        if (enabled) {
            // A running timer restarts from 60 seconds; initiatedTime marks the session start and
            // is reported with the session's outcome.
            if (countdownTimer.isRunning) countdownTimer.restart() else  countdownTimer.start()
            initiatedTime = CommonMethods.currentDateTime("yyyy-MM-dd HH:mm:ss")
        } else {
            // Whether a search was running is captured before cancel, because cancel stops the
            // timer.
            val searching = countdownTimer.isRunning
            countdownTimer.cancel()
            if (!::initiatedTime.isInitialized || !searching) return // no search in progress: nothing to cancel
            val statusTime = CommonMethods.currentDateTime("yyyy-MM-dd HH:mm:ss")

            val rawPanelistId = SharedPref.read("panelist_id", "-1")!!
            val panelistID = rawPanelistId.panelistIdToPanelistId()
            viewModel.sendFAMStatus(
                MeterFinderRequest(
                    statusTime, initiatedTime,
                    "APP",
                    panelistID, "Cancelled"
                ), famCancelledResponse
            )
        }
    }



    private val findAMeterReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // One broadcast can carry both movement and connection extras; movement is forwarded
            // first, with -1 when its value is absent.
            if ("com.torvetia.mqttsn.bluetooth" == intent.action) {

                if (intent.hasExtra("com.torvetia.mqttsn.bluetooth.movement")) {
                    meterMovement(
                        intent.getStringExtra("com.torvetia.mqttsn.bluetooth.deviceid"),
                        intent.getIntExtra("com.torvetia.mqttsn.bluetooth.movement", -1)
                    )
                }
                if (intent.hasExtra("com.torvetia.mqttsn.bluetooth.connected")) {
                    meterConnect(
                        intent.getStringExtra("com.torvetia.mqttsn.bluetooth.deviceid"),
                        intent.getBooleanExtra("com.torvetia.mqttsn.bluetooth.connected", false)
                    )
                }
            }
        }
    }

    fun meterConnect(deviceId: String?, isConnected: Boolean) {
        FDL.d("Companion Finder Meter Connected", isConnected.toString())

        // A connection ends the search. The timer is cancelled so no timeout is reported, and
        // Success is reported with the session's initiatedTime.
        if (isConnected) {
            this.setFindMeterState("detected")
            countdownTimer.cancel()

            val statusTime = CommonMethods.currentDateTime("yyyy-MM-dd HH:mm:ss")
            val rawPanelistId = SharedPref.read("panelist_id", "-1")!!
            val panelistID = rawPanelistId.panelistIdToPanelistId()
            viewModel.sendFAMStatus(
                MeterFinderRequest(
                    statusTime, initiatedTime,
                    "APP",
                    panelistID, "Success"
                ), famSuccessResponse
            )

            ITAMHeartbeatUtil.getInstance()
                .sendNCAHeartbeat(this, ITAMHeartbeatUtil.EMMHeartbeatReason.FIND_METER)

        } else {
            // A disconnect shows lost only while the adapter's finder flag is on, so disconnects
            // after the search is switched off leave the page unchanged.
            if (GatewayAdapter.findAMeterEnabled) {
                this.setFindMeterState("lost")
                this@WebViewActivity.showSignalOnUI(0)
            }
        }
    }


    private fun setFindMeterState(meterState: String) {
        val setFindMeterState = SetFindMeterState(
            "setFindMeterState",
            MeterState(meterState)
        )
        val stateJson = gson.toJson(setFindMeterState)
        // The page receives one of idle, detected, lost or notDetected from the callers in this
        // class.
        callWebViewJS("postMessage", stateJson, setFindMeterStateResponse)
    }

    fun meterMovement(deviceId: String?, signal: Int) {
        FDL.d("Companion Finder Meter Movements", "ID: $deviceId, Signal: $signal")
        this.showSignalOnUI(signal)
    }


    /**
     * JSONObject: playBeepSound
     * WebApp will pass the value of play
     */
    override fun playBeepSound(jsonObject: JSONObject) {
        val beepSound = gson.fromJson(jsonObject.toString(), PlayBeepSound::class.java)

        // The page's play flag chooses between starting and stopping the looping beep.
        if (beepSound.data.play) {
            this.playBeepSound()
        } else {
            this.stopBeepSound()
        }
    }

    private fun playBeepSound() {
        // An existing player is restarted; otherwise a looping player is created from the raw beep
        // resource.
        if (mMediaPlayer != null) {
            mMediaPlayer!!.start()
        } else {
            mMediaPlayer = MediaPlayer.create(this, R.raw.beeping_sound)
            mMediaPlayer!!.isLooping = true
            mMediaPlayer!!.start()
        }
        FDL.d(TAG,"Play Beep Sound")
    }

    private fun stopBeepSound() {
        if (mMediaPlayer != null) {
            // The player is released and nulled after stop, because a stopped MediaPlayer cannot
            // start again without being prepared; the next play then creates a new one.
            mMediaPlayer!!.stop()
            mMediaPlayer!!.release()
            mMediaPlayer = null
        }
        FDL.d(TAG,"Stop Beep Sound")
    }


    private fun showSignalOnUI(signal: Int) {
        // Integer division gives steps of 25: 80 gives 3, 24 gives 0, and the -1 default also
        // gives 0 because the division truncates toward zero.
        val meterSignal = MeterSignal(signal/25)
        val setFindMeterSignal = SetFindMeterSignal(
            "setFindMeterSignal",
            meterSignal
        )
        val stateJson = gson.toJson(setFindMeterSignal)
        callWebViewJS("postMessage", stateJson, showSignalResponse)
    }

    private fun sendBeepSoundStatusToWeb(play: Boolean) {
        // Reports the beep state to the page under the same playBeepSound command name the page
        // sends.
        val beepSoundStatusJson = gson.toJson(PlayBeepSound("playBeepSound",SoundData(play)))
        callWebViewJS("postMessage", beepSoundStatusJson, beepSoundResponse)
    }


    fun callWebViewJS(functionName: String, jsonString: String, response: (String) -> Unit) {
        // The JSON goes in as a quoted JavaScript string, so its quotes and backslashes stay text.
        val script = "window.NativeMessageHandler.$functionName(" + JSONObject.quote(jsonString) + ")"
        FDL.d(TAG,"JSBridge $functionName")
        // post runs the script on the WebView's UI thread, which evaluateJavascript requires, so
        // callers on background dispatchers can use this method. The page receives the JSON as a
        // string and must parse it itself.
        binding.webview.post {
            // The callback receives the script's result serialised as JSON, such as "null" when
            // nothing is returned, and hands it to response.
            binding.webview.evaluateJavascript(script) { returnValue: String ->
                val callback = "callback: $returnValue"
                print(callback)
                response(returnValue)
            }
        }
    }

    /*************************************** METHOD TO INITIALIZE WEB VIEW*********************************************************/

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        val loadStr = "https://nca.companion.example/" // Production
        binding.webview.loadUrl(loadStr)

        val webSettings = binding.webview.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        // Page-to-app calls arrive through the object named NativeJavascriptInterface; app-to-page
        // calls leave through window.NativeMessageHandler in callWebViewJS.
        binding.webview.addJavascriptInterface(WebAppInterface(this), "NativeJavascriptInterface")
        binding.webview.webViewClient = MyWebViewClient()
        binding.webview.webChromeClient = MyWebChromeClient()
        FDL.d(TAG,"initWebView")
    }

    /**
     * Forwards the result of a runtime permission request to the matching granted/denied handler.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // An empty grantResults, as when a request is interrupted, counts as denied; only the
            // first result is checked for each code.
            REQUEST_ACCESS_FINE_LOCATION_PERMISSION -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                accessFineLocationPermissionGranted()
            } else {
                accessFineLocationPermissionDenied()
            }
            REQUEST_BLUE_CONNECT_PERMISSION -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                bluetoothConnectPermissionGranted()
            } else {
                bluetoothConnectPermissionDenied()
            }
            REQUEST_ACCESS_BACKGROUND_LOCATION_PERMISSION -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                accessBackgroundLocationPermissionGranted()
            } else {
                accessBackgroundLocationPermissionDenied()
            }
            REQUEST_NOTIFICATION_PERMISSION -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                notificationPermissionGranted()
            } else {
                notificationPermissionDenied()
            }
        }
    }

    /**
     * Handles the result of the Bluetooth enable request.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Any result other than RESULT_OK, including a cancel, is handled as Bluetooth staying
            // off.
            REQUEST_ENABLE_BT -> if (resultCode == Activity.RESULT_OK) {
                bluetoothAdapterOn()
            } else {
                bluetoothAdapterOff()
            }
        }
    }


    private val stateChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            Log.d(TAG, "Permission State Change: ${intent.action}")

           when (intent.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> handleBluetoothStateChange(this@WebViewActivity, intent)
                LocationManager.PROVIDERS_CHANGED_ACTION -> handleLocationStateChange(this@WebViewActivity)
                ConnectivityManager.CONNECTIVITY_ACTION -> handleConnectivityChange(this@WebViewActivity)
                Intent.ACTION_CONFIGURATION_CHANGED -> handleThemeChange(this@WebViewActivity)
                PowerManager.ACTION_POWER_SAVE_MODE_CHANGED -> handlePowerSavingModeChange(this@WebViewActivity)
            }

            // After the action-specific handler, every broadcast also posts app settings and a
            // seven-parameter compliance report, without the rooted and alarms values sent on
            // resume.
            callAppSettingsAPI()

            complianceAPIService.postCompliance(this@WebViewActivity, listOf(
                ParamItem("locationService", if(permissionUtil.isLocationServiceEnabled(this@WebViewActivity)) "enabled" else "disabled"),
                ParamItem("locationPermission", permissionUtil.locationPermission(this@WebViewActivity)),
                ParamItem("bluetoothPermission", permissionUtil.getBluetoothAppString(this@WebViewActivity)),
                ParamItem("batteryOptimizationPermission", if(permissionUtil.ignoreBatteryOpt(this@WebViewActivity)) "allowed" else "denied"),
                ParamItem("bluetoothService", if(permissionUtil.isBluetoothEnabled(this@WebViewActivity)) "on" else "off"),
                ParamItem("pushNotificationPermission", if(permissionUtil.postNotification(this@WebViewActivity)) "allowed" else "denied"),
                ParamItem("powerSavingMode", if(powerSavingMode()) "on" else "off")
            ), false)
        }
    }

    /**
     * The finder window is 60000 ms with a tick every 1000 ms; its listeners are attached in the
     * init block at construction.
     */
    private var countdownTimer = CountdownTimer(60000, 1000)
    /**
     * Set when a search starts and read by the timeout, success and cancel reports.
     */
    private lateinit var initiatedTime: String
    /**
     * Allows one repeated finder enable per session.
     */
    private var famRetry = true

    init {
        countdownTimer.setOnTickListener {
            Log.d("Finder Timer", "Remain: $it")
            // Once 30000 ms or less remain, the finder is enabled again and famRetry is cleared.
            // With no device, the tick returns before using up the retry.
            if (it <= 30000 && famRetry) {
                gwAdaptor.setFinderEnabled(true, this.device ?: return@setOnTickListener)
                famRetry = false
            }
        }

        countdownTimer.setOnFinishListener {
            // On timeout the page shows notDetected with zero signal, and "Connection Timed Out"
            // is reported with the session's initiatedTime.
            this.setFindMeterState("notDetected")
            this.showSignalOnUI(0)
            FDL.d("Companion Finder Timer", "Timeout")

            val statusTime = CommonMethods.currentDateTime("yyyy-MM-dd HH:mm:ss")
            val rawPanelistId = SharedPref.read("panelist_id", "-1")!!
            val panelistID = rawPanelistId.panelistIdToPanelistId()
            viewModel.sendFAMStatus(
                MeterFinderRequest(
                    statusTime, initiatedTime,
                    "APP",
                    panelistID, "Connection Timed Out"
                ), famTimeoutResponse
            )

        }
    }

    /**
     * The finder status API results are received here without further action.
     */
    private val famTimeoutResponse: (APIResult<MeterFinderResponse>) -> Unit = {
    }

    private val famSuccessResponse: (APIResult<MeterFinderResponse>) -> Unit = {
    }

    private val famCancelledResponse: (APIResult<MeterFinderResponse>) -> Unit = {
    }

    /**
     * Completions for callWebViewJS calls whose page return values are ignored.
     */
    private val deviceCharacteristicsResponse: (String) -> Unit = {}
    private val initBridgeResponse: (String) -> Unit = {}
    private val appConfigResponse: (String) -> Unit = {}
    private val avatarsResponse: (String) -> Unit = {}
    private val notificationsResponse: (String) -> Unit = {}
    private val updateTokenResponse: (String) -> Unit = {}
    private val checkRefreshTokenResponse: (String) -> Unit = {}
    private val setFindMeterStateResponse: (String) -> Unit = {}
    private val showSignalResponse: (String) -> Unit = {}
    private val beepSoundResponse: (String) -> Unit = {}
    /**
     * Passed to setPermissionStatus when nothing needs to follow sending the status.
     */
    private val permissionStatusDone: () -> Unit = {}

    // Runs the completion once the web page has received the permission status
    private fun setPermissionStatusResponse(completed: () -> Unit): (String) -> Unit = { completed() }

    private inner class MyWebChromeClient : WebChromeClient() {
        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            // Page console messages are copied to logcat under TAG plus " Log".
            Log.d("$TAG Log", consoleMessage?.message() ?: "")
            return super.onConsoleMessage(consoleMessage)
        }

        override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
            // The alert is confirmed at once and true is returned, so no dialog appears and the
            // page's alert() returns immediately.
            result?.confirm()
            return true
        }
    }

    private inner class MyWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            // Only logs the load; bridge setup waits for the page's initBridge call.
            FDL.d(TAG,"Web Page Loaded")
        }
    }

    companion object {
        val TAG: String = WebViewActivity::class.java.simpleName

        // Request codes
        const val REQUEST_ENABLE_BT = 9911
        /**
         * Permission request codes are matched in onRequestPermissionsResult to pick the granted
         * or denied handler, while REQUEST_ENABLE_BT is matched in onActivityResult.
         */
        const val REQUEST_ACCESS_FINE_LOCATION_PERMISSION = 9912
        const val REQUEST_BLUE_CONNECT_PERMISSION = 9914
        const val REQUEST_ACCESS_BACKGROUND_LOCATION_PERMISSION = 9915
        const val REQUEST_NOTIFICATION_PERMISSION = 991611
    }
}
