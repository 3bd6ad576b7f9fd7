package com.torvetia.odm.companion

import android.content.Intent
import android.os.Build
import android.webkit.WebView
import com.torvetia.odm.R
import com.torvetia.odm.companion.data.local.sharedpref.SharedPref
import com.torvetia.odm.companion.model.db.AppUser
import com.torvetia.odm.companion.model.db.PreferenceT
import com.torvetia.odm.metersdkapplication.EulaActivity
import nielsen.metersdk.fdl.FDL
import nielsen.metersdk.fdl.FDLSendService
import nielsen.metersdk.utilities.MeterSdkParams
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import standin.play.ShadowGmsRpc
import standin.tdcp.TdcpServer
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale

/**
 * The page's other commands: its settings, the device's characteristics, calling us, a link, the
 * feedback, the upgrade's success, closing, the Back key, and commands that need no answer.
 */
@Config(shadows = [ShadowGmsRpc::class, CompanionScreenTestBase.ScriptWebView::class])
class CompanionPageCommandsTest : CompanionScreenTestBase() {
    private val params = MeterSdkParams.getInstance()

    @Test
    fun thePagesSettingsDeviceAndActionsAreServed() {
        val screen = open()
        // The theme and language in the old app's values, as the upgrade brought them over.
        io {
            app.appUserRepository.insertAppUser(AppUser("7001", 0, Date(), Date(), Date()))
            app.preferencesRepository.addPreference(listOf("ColorThemePreference" to "1", "Language" to "1")
                .map { (key, value) -> PreferenceT(key, 1, value, Date(), Date(), "7001") })
        }
        command(screen, "getInAppSettings")
        val old = awaitMessage("setInAppSettings").getJSONObject("data")
        assertEquals(listOf("dark", "Spanish"), listOf(old.getString("theme"), old.getString("language")))
        command(screen, "setInAppSettings", JSONObject().put("theme", "light").put("language", "English"))
        until { io { app.preferencesRepository.getPreference(listOf("ColorThemePreference", "Language")).data }!!
            .map { it.value }.toSet() == setOf("light", "English") }
        command(screen, "getInAppSettings")
        until { messages("setInAppSettings").size == 2 }
        assertEquals("light", messages("setInAppSettings").last().getJSONObject("data").getString("theme"))

        // A quote in a device value reaches the page intact.
        val model = Build.MODEL
        ReflectionHelpers.setStaticField(Build::class.java, "MODEL", "Anna's phone")
        try {
            command(screen, "getDeviceCharacteristics")
            val device = awaitMessage("setDeviceCharacteristics").getJSONObject("data")
            assertEquals(listOf("Anna's phone", "0123456789abcdef"),
                listOf(device.getString("model"), device.getString("hardware_id")))
        } finally {
            ReflectionHelpers.setStaticField(Build::class.java, "MODEL", model)
        }

        command(screen, "performCallUsAction", JSONObject().put("phoneNumber", "18005550100"))
        shadowOf(app).nextStartedActivity.let {
            assertEquals(listOf(Intent.ACTION_DIAL, "tel:18005550100"), listOf(it.action, it.dataString))
        }
        command(screen, "openWebBrowser", JSONObject().put("link", "https://help.example/faq"))
        shadowOf(app).nextStartedActivity.let {
            assertEquals(listOf(Intent.ACTION_VIEW, "https://help.example/faq"), listOf(it.action, it.dataString))
        }

        // Feedback sends the diagnostic log to the configured link even when today's sends are used up.
        val logServer = TdcpServer.start()
        try {
            params.putStringPref(app, "fdl_url", logServer.baseUrl + "fdl")
            params.putStringPref(app, "fdl_last_send_date", SimpleDateFormat("yyyyMMdd", Locale.US).format(Date()))
            params.putIntPref(app, "fdl_today_send_count", 3)
            command(screen, "performSendFeedBack")
            val send = generateSequence { shadowOf(app).nextStartedService }.first {
                it.component?.className == FDLSendService::class.java.name
                    && it.getStringExtra(FDL.REASON_EXTRA) == "feedback"
            }
            Robolectric.buildService(FDLSendService::class.java, send).create().startCommand(0, 1)
            until { logServer.received("/fdl").isNotEmpty() }
        } finally {
            logServer.close()
        }

        command(screen, "setUpgradeSuccess")
        assertTrue(SharedPref.read("update_token_success", false))
        // Only a close that does not end the process: terminate true calls System.exit.
        command(screen, "closeApplication", JSONObject().put("terminate", false))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun backFollowsThePageAndCommandsWithoutAnAnswerChangeNothing() {
        val screen = open()
        val posted = messages().size
        for (cmd in listOf("setSupportedFeatures", "setMeterFound", "noSuchCommand")) command(screen, cmd, JSONObject())
        assertEquals(posted, messages().size)
        assertEquals(null, shadowOf(app).nextStartedActivity)

        val page = shadowOf(screen.findViewById<WebView>(R.id.webview))
        page.setCanGoBack(true)
        command(screen, "backButtonEnable", JSONObject().put("enable", false))
        screen.onBackPressed()
        assertEquals(0, page.goBackInvocations)
        command(screen, "backButtonEnable", JSONObject().put("enable", true))
        screen.onBackPressed()
        assertEquals(1, page.goBackInvocations)
        assertFalse(screen.isFinishing)

        // An EMM configuration without EULA links still opens the meter's EULA.
        val config = JSONObject().put("body", JSONObject().put("tdcp", JSONObject().put("cmd", JSONObject()
            .put("ack", JSONObject().put("panelistid", "P9").put("countryid", "GB")
                .put("devices", JSONArray().put(JSONObject().put("mobileid", "M9").put("name", "Phone")))))))
            .put("headers", JSONObject())
        command(screen, "setAppConfig", JSONObject().put("app_name", "EMM").put("authToken", "odm-token")
            .put("app_config", Base64.getEncoder().encodeToString(config.toString().toByteArray())))
        assertEquals(EulaActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
    }
}
