package com.torvetia.odm.companion

import android.bluetooth.BluetoothManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import com.google.gson.Gson
import com.torvetia.odm.SingleApp
import com.torvetia.odm.companion.data.local.database.NCADatabase
import com.torvetia.odm.companion.data.local.database.NCAReportDatabase
import com.torvetia.odm.companion.data.local.sharedpref.SharedPref
import com.torvetia.odm.companion.model.jsbridgemodel.auth.update.UpdateToken
import com.torvetia.odm.companion.ui.web.WebViewViewModel
import com.torvetia.odm.companion.ui.web.WebViewViewModelFactory
import com.torvetia.odm.companion.util.NCAConfig
import nielsen.metersdk.fdl.FDL
import nielsen.metersdk.utilities.MeterSdkParams
import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import io.moquette.interception.AbstractInterceptHandler
import io.moquette.interception.messages.InterceptConnectMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import android.os.Looper
import standin.companion.CompanionServer
import testsupport.Helpers
import java.util.Properties

/**
 * The companion as the app starts it (SingleApp), against the back-end stand-in: the web app has
 * handed over its configuration (the stand-in's endpoints), the environment and a signed-in
 * panelist's tokens, as its setAppConfig, setEnvEndpoints and updateToken commands do.
 */
@RunWith(RobolectricTestRunner::class)
abstract class CompanionTestBase {
    protected val app = RuntimeEnvironment.getApplication() as SingleApp
    protected lateinit var server: CompanionServer
    protected lateinit var tokens: JSONObject

    @Before
    fun startCompanion() {
        // Each test is a new process: the databases that an earlier test's app opened are dropped.
        for (database in listOf(NCADatabase::class.java, NCAReportDatabase::class.java)) {
            database.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        }
        Helpers.startProviders(app)
        // Robolectric makes the default Bluetooth adapter only on the main thread (the gateway's
        // threads ask for it too); on a device it is there for every thread.
        app.getSystemService(BluetoothManager::class.java).adapter
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        // The device is online.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        server = CompanionServer.start()
        server.addPanelist("7001", "700", "secret")
        fun links(url: String) = JSONArray().put(JSONObject().put("link", url))
        val setParam = JSONObject().put("nca_app_base_endpoint", links(server.baseUrl))
            .put("nca_echo_endpoint", links(server.echoUrl())).put("nca_clientcertificate_endpoint", links(server.certificateUrl()))
            .put("nca_refreshtoken_endpoint", links(server.tokenUrl()))
        NCAConfig.saveNCAConfig(JSONObject().put("body", JSONObject().put("tdcp", JSONObject().put("cmd",
            JSONObject().put("setParam", setParam)))).put("headers", JSONObject()).toString())
        SharedPref.write("setEnvEndpoints", JSONObject().put("envlookupResults",
            JSONObject().put("Cognito_client_id", CompanionServer.CLIENT_ID)).toString(), encrypt = true)
        tokens = server.signIn("7001", "secret")
        SharedPref.write("auth_token_data", tokens.toString(), encrypt = true)
        SharedPref.write("panelist_id", "7001")
        SharedPref.write("household_id", "700")
        MeterSdkParams.getInstance().putBoolPref(app, "companion_mode", true)
    }

    @After
    fun stopCompanion() {
        server.close()
        FDL.stopFDL()
    }

    /** A broker on loopback with the given settings; the client ids that connect go to connected. */
    protected fun startBroker(settings: Map<String, String>, connected: MutableList<String>): Server = Server().apply {
        startServer(MemoryConfig(Properties().apply {
            setProperty("host", "localhost"); setProperty("allow_anonymous", "true"); setProperty("persistence_enabled", "false")
            setProperty("telemetry_enabled", "false"); setProperty("websocket_port", "disabled")
            settings.forEach { (key, value) -> setProperty(key, value) }
        }), listOf(object : AbstractInterceptHandler() {
            override fun getID() = "test"
            override fun onSessionLoopError(error: Throwable) {}
            override fun onConnect(msg: InterceptConnectMessage) {
                connected += msg.clientID
            }
        }))
    }

    /**
     * The companion web screen's view model, on SingleApp's repositories, once the web app has
     * handed over the panelist's tokens (updateToken).
     */
    protected fun signedInViewModel(): WebViewViewModel {
        val viewModel = WebViewViewModelFactory(app.appUserRepository, app.profileRepository, app.installRepository,
            app.finderRepository, app.certificateRepository, app.appSettingsRepository, app.famStatusRepository,
            app.preferencesRepository, app.wearRemindersRepository, app.localAvatarRepository,
            app.notificationsRepository, app.permissionStatusRepository).create(WebViewViewModel::class.java)
        viewModel.updateAuthPreferencesFromWeb(tokens.toString(), Gson().fromJson(tokens.toString(), UpdateToken::class.java))
        until { io { app.preferencesRepository.getPreference(listOf("AuthDataFromWeb")).data }!!.isNotEmpty() }
        return viewModel
    }

    /** Runs the block off the main thread, where Room's calls are allowed. */
    protected fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /** Waits up to 10 s for the condition, letting the main looper run meanwhile. */
    protected fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
