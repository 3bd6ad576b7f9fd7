package com.torvetia.odm.companion

import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.torvetia.mqcp.mqttsn_gateway.GatewayAdapter
import com.torvetia.odm.companion.data.local.sharedpref.SharedPref
import com.torvetia.odm.companion.util.fcm.NCAFirebaseMessaging
import com.torvetia.odm.metersdkapplication.EulaActivity
import nielsen.metersdk.utilities.MeterSdkParams
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.play.PlayServices
import standin.play.ShadowGmsRpc
import java.util.Base64

/**
 * The web app's bridge: its start (initBridge), its configuration (setAppConfig) and the session
 * it hands over and clears.
 */
@Config(shadows = [ShadowGmsRpc::class, CompanionScreenTestBase.ScriptWebView::class])
class CompanionWebAppTest : CompanionScreenTestBase() {
    private val params = MeterSdkParams.getInstance()

    private fun appConfig(appName: String, ack: JSONObject): JSONObject {
        fun links(url: String) = JSONArray().put(JSONObject().put("link", url))
        val config = JSONObject().put("body", JSONObject().put("tdcp", JSONObject().put("cmd", JSONObject()
            .put("setParam", JSONObject().put("nca_app_base_endpoint", links(server.baseUrl))
                .put("nca_clientcertificate_endpoint", links(server.certificateUrl()))
                .put("heartbeat_endpoint_links", links(server.baseUrl + "heartbeat")))
            .put("ack", ack)))).put("headers", JSONObject().put("x-odm-refresher-token", "odm-token"))
        return JSONObject().put("app_name", appName).put("authToken", "odm-token")
            .put("app_config", Base64.getEncoder().encodeToString(config.toString().toByteArray()))
    }

    @Test
    fun theBridgeStartsAndTheNcaConfigurationStartsTheGatewayWhileAnEmmOneOpensTheEula() {
        val screen = open()
        // The screen keeps the messaging token that Play services gives.
        val token = PlayServices.token(FirebaseApp.getInstance().options.applicationId)
        until { SharedPref.read("fcm_token", null) == token }
        command(screen, "initBridge")
        val appConfig = awaitMessage("getAppConfig").getJSONObject("data")
        assertEquals(token, appConfig.getString("member_id"))
        assertEquals("0123456789abcdef", appConfig.getString("device_id"))
        awaitMessage("setInAppSettings")

        // An NCA configuration: the endpoints and the meter's settings are kept; once the panelist
        // has signed in, the install, the household profile and the certificate lead to the
        // gateway, which Bluetooth and location allow.
        allowBluetoothAndLocation()
        command(screen, "setAppConfig", appConfig("NCA", JSONObject().put("countrycode", "US")
            .put("devices", JSONArray().put(JSONObject().put("mobileid", "M7").put("name", "Phone")))))
        assertEquals(server.baseUrl + "heartbeat", params.getStringPref(app, "heartbeat_url"))
        assertEquals("US", params.getStringPref(app, "x-odm-country-code"))
        assertEquals("M7", params.getStringPref(app, "mobile_id"))
        assertTrue(params.getBoolPref(app, "companion_mode"))
        // The panelist signs in on the page, which hands over the tokens.
        command(screen, "updateToken", JSONObject().put("token_data",
            Base64.getEncoder().encodeToString(tokens.toString().toByteArray())))
        until { server.received("/install").isNotEmpty() }
        until { GatewayAdapter.getInstance(app).isGatewayServiceRunning }

        // An EMM configuration opens the meter's EULA instead.
        command(screen, "setAppConfig", appConfig("EMM", JSONObject().put("panelistid", "P9").put("countryid", "GB")
            .put("devices", JSONArray().put(JSONObject().put("mobileid", "M9").put("name", "Phone")))
            .put("eulaLinks", JSONArray().put(JSONObject().put("lang", "en").put("text", "https://eula.test/en")
                .put("version", "4")))))
        assertEquals(EulaActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
        assertEquals("M9", params.getStringPref(app, "mobile_id"))
    }

    @Test
    fun aPushNotificationOpensTheWebAppOnItsNotifications() {
        NCAFirebaseMessaging(app).onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1"); putString("gcm.n.title", "Reminder"); putString("gcm.n.body", "Wear your meter")
        }))
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val screen = open(shadowOf(shown.contentIntent).savedIntent)
        command(screen, "initBridge")
        awaitMessage("openPushNotification")
    }

    @Test
    fun theSessionIsKeptAndCleared() {
        val screen = open()
        // The page's token: its id token's payload is base64url.
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString(
            JSONObject().put("cognito:username", "7002").put("note", "??>").toString().toByteArray())
        val tokenData = JSONObject(tokens.toString()).put("IdToken", "h.$payload.s").put("householdId", "700")
        command(screen, "updateToken", JSONObject().put("token_data",
            Base64.getEncoder().encodeToString(tokenData.toString().toByteArray())))
        assertEquals("7002", SharedPref.read("panelist_id", null))
        assertEquals("7002", params.getStringPref(app, "current_panelist_id"))
        assertTrue(SharedPref.read("loginStatus", false))
        assertEquals(tokenData.toString(), SharedPref.read("auth_token_data", null, true))

        command(screen, "setEnvEndpoints", JSONObject().put("envlookupResults", JSONObject().put("Cognito_client_id", "c1")))
        assertTrue(SharedPref.read("setEnvEndpoints", null, true)!!.contains("c1"))
        command(screen, "setCurrentUserProfile", JSONObject().put("currentProfile", "7003"))
        assertEquals("7003", params.getStringPref(app, "current_panelist_id"))

        command(screen, "clearUserSession")
        assertFalse(SharedPref.read("loginStatus", true))
        assertEquals("logged_out", params.getStringPref(app, "app_login_state"))
    }
}
