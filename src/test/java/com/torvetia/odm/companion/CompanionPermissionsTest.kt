package com.torvetia.odm.companion

import android.app.ActivityManager
import android.app.AlarmManager
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.pm.PackageManager
import android.provider.Settings
import com.torvetia.meter.LoginHelperFactory
import com.torvetia.mqcp.mqttsn_gateway.GatewayAdapter
import com.torvetia.odm.companion.data.local.sharedpref.SharedPref
import com.torvetia.odm.companion.ui.web.WebViewActivity
import com.torvetia.odm.companion.util.gateway.RenewGatewayCertificateBroadcast
import nielsen.metersdk.utilities.MeterSdkParams
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity.PermissionsRequest
import standin.play.ShadowGmsRpc
import java.time.Duration
import java.util.Base64

/**
 * The web app's permissions: its status request, its requests to the user and to the settings
 * screens, and the home screen's first load, which starts the gateway and the onboarding heartbeat.
 */
@Config(shadows = [ShadowGmsRpc::class, CompanionScreenTestBase.ScriptWebView::class])
class CompanionPermissionsTest : CompanionScreenTestBase() {
    private val params = MeterSdkParams.getInstance()

    /** The stored permissions, as "appLevel/deviceLevel" by name. */
    private fun rows() = io { app.permissionStatusRepository.getAllPermissionStatus().data }!!
        .associate { it.permissionName to "${it.appLevel}/${it.deviceLevel}" }

    /** The page's setUserActionForPermission messages, as "name appLevel/deviceLevel". */
    private fun actions() = messages("setUserActionForPermission").map { it.getJSONObject("data") }
        .map { "${it.getString("permissionName")} ${it.getJSONObject("status").run { getString("appLevel") + "/" + getString("deviceLevel") }}" }

    /** The page asks the user for a permission; the screen makes its runtime request. */
    private fun request(screen: WebViewActivity, permission: String, requestCode: Int): PermissionsRequest {
        command(screen, "requestUserForPermission", JSONObject().put("permissionName", permission))
        return shadowOf(screen).lastRequestedPermission.also { assertEquals(requestCode, it.requestCode) }
    }

    /** The user allows the request, and Android hands the screen the result. */
    private fun allow(screen: WebViewActivity, request: PermissionsRequest) {
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        idle()
    }

    /** When the gateway certificate's renewal alarm is due; each gateway start sets it anew. */
    private fun renewalDue() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.component?.className == RenewGatewayCertificateBroadcast::class.java.name }
        .map { it.triggerAtTime }

    private fun onboardingHeartbeats() = shadowOf(app).broadcastIntents
        .count { it.action == "heartbeat" && it.getStringExtra("reason") == "onboarding_complete" }

    @Test
    fun thePagesRequestsAreAnsweredAndStoredAndTheHomeScreenStartsTheGatewayOnce() {
        val screen = open()
        // The panelist signs in on the page: the gateway gets its configuration, but Bluetooth and
        // location are not allowed yet.
        command(screen, "updateToken", JSONObject().put("token_data",
            Base64.getEncoder().encodeToString(tokens.toString().toByteArray())))
        until { !screen.viewModel.uiStateGWConfig.value.gatewayId.isNullOrEmpty() }
        idle()
        assertFalse(GatewayAdapter.getInstance(app).isGatewayServiceRunning)
        command(screen, "getPermissionStatus")
        val status = awaitMessage("setPermissionStatus").getJSONObject("data").getJSONObject("status")
        assertEquals("denied", status.getJSONObject("location").getString("appLevel"))

        // The page asks the user; the answers are stored and posted back.
        val requests = listOf(request(screen, "location", 9912), request(screen, "nearbyDevice", 9914),
            request(screen, "notifications", 991611))
        allowBluetoothAndLocation()
        requests.forEach { allow(screen, it) }
        command(screen, "redirectToNielsenSettings", JSONObject().put("permissionType", "batteryOptimization"))
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)
        // Back from the settings screen, where the user left battery optimization on.
        this.screen!!.pause().resume()
        until { actions().containsAll(listOf("location allowed/on", "preciseLocation allowed/na",
            "nearbyDevice allowed/on", "notifications allowed/na", "batteryOptimization denied/na")) }
        assertEquals(mapOf("nearbyDevice" to "allowed/on", "location" to "allowed/on", "preciseLocation" to "allowed/na",
            "notifications" to "allowed/na", "batteryOptimization" to "denied/na"), rows() - "alarmsAndReminders")
        // The meter's heartbeat reports the notifications.
        assertTrue(params.getBoolPref(app, "are_notifications_enabled"))

        // The home screen's first load posts every status and starts the gateway once the page has
        // them; the onboarding heartbeat goes to the running meter service 2 s later, once.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(ActivityManager.RunningServiceInfo()
            .apply { service = ComponentName(app, LoginHelperFactory.getInstance().loginHelper.mainServiceClass) }))
        val posted = actions().size
        command(screen, "homeScreenLoaded")
        until { GatewayAdapter.getInstance(app).isGatewayServiceRunning }
        assertEquals(6, actions().size - posted)
        assertTrue(SharedPref.read("home_page_loaded", false))
        assertTrue(params.getBoolPref(app, "homepage_loaded"))
        idle(Duration.ofSeconds(2))
        until { onboardingHeartbeats() == 1 }
        command(screen, "homeScreenLoaded")
        idle(Duration.ofSeconds(3))
        assertEquals(1, onboardingHeartbeats())
        assertEquals(6, actions().size - posted)

        // Each resume tells the meter whether the gateway runs; once Bluetooth is off, it is marked off.
        val due = renewalDue()
        this.screen!!.pause().resume()
        assertTrue(params.getBoolPref(app, "gateway_is_enabled"))
        // This resume starts the gateway again; once it has, its "running" cannot follow the next state.
        until { renewalDue() != due }
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(false)
        this.screen!!.pause().resume()
        until { !params.getBoolPref(app, "gateway_is_enabled", true) && rows()["nearbyDevice"] == "allowed/off" }
        assertEquals("notStarted", params.getStringPref(app, "gwHealthStatus"))
    }
}
