package com.torvetia.odm.companion

import android.app.AlarmManager
import com.google.gson.Gson
import com.torvetia.mqcp.mqttsn_gateway.GatewayAdapter
import com.torvetia.odm.SingleApp
import com.torvetia.odm.companion.data.local.sharedpref.SharedPref
import com.torvetia.odm.companion.model.api.APIResult
import com.torvetia.odm.companion.model.api.install.InstallRequest
import com.torvetia.odm.companion.model.db.PreferenceT
import com.torvetia.odm.companion.model.db.Report
import com.torvetia.odm.companion.model.gateway.GatewayConfig
import com.torvetia.odm.companion.ui.web.AllPermissionStatus
import com.torvetia.odm.companion.util.CPPUtil
import com.torvetia.odm.companion.util.appsettings.AppSettingsAPIService
import com.torvetia.odm.companion.util.crypto.AuthorityUtil
import com.torvetia.odm.companion.util.echo.EchoEvent
import com.torvetia.odm.companion.util.gateway.BootStarter
import com.torvetia.odm.companion.util.trace_log.ScreenEvent
import com.torvetia.odm.companion.util.trace_log.SystemEvent
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.net.ServerSocket
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The companion's start in companion mode, its token refresh, echo and app-settings reports and
 * its trace log, through SingleApp against the back-end stand-in.
 */
class CompanionServicesTest : CompanionTestBase() {

    @Test
    fun theCompanionStartSchedulesTheWakeUpCallReportsARootedDeviceAndRestartsTheStoredGateway() {
        // The gateway that an earlier run configured, and a broker for it on loopback.
        val port = ServerSocket(0).use { it.localPort }
        val connected = CopyOnWriteArrayList<String>()
        val broker = startBroker(mapOf("port" to port.toString()), connected)
        try {
            val config = GatewayConfig(brokerHost = "localhost", brokerPort = port, gatewayId = "gw700", householdId = "700",
                keepAlive = 60, meshAddress = 1, networkKey = "7dd7364cd842ad18c17c2b820c84c3d6")
            io {
                app.appUserRepository.addAnonymousUser()
                app.preferencesRepository.addPreference(listOf(PreferenceT("GWConfig", 1, Gson().toJson(config), Date(), Date(), "-1")))
            }
            ShadowBuild.setTags("test-keys")

            app.ncaInit()

            val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
            val wakeUp = shadowOf(alarm.operation).savedIntent
            assertEquals(BootStarter::class.java.name, wakeUp.component!!.className)
            assertTrue(wakeUp.getBooleanExtra(BootStarter.WAKE_UP_CALL, false))
            assertTrue(alarm.triggerAtTime - System.currentTimeMillis() > 59 * 60 * 1000)
            until { server.received("/echo/jail-broken").isNotEmpty() }
            assertEquals(EchoEvent.JailBroken.value, JSONObject(server.received("/echo/jail-broken")[0]).getString("event"))
            until { connected.contains("gw700") }
        } finally {
            GatewayAdapter.disposeInstance()
            broker.stopServer()
        }
    }

    @Test
    fun aRefusedTokenIsRefreshedOnceForTheRetryAndASecondRefusalIsReturned() = runBlocking {
        val request = InstallRequest("app", "Android", "3.0.0", "device-1", "fcm", "15")
        val signedIn = tokens.getString("IdToken")
        server.expireIdTokens()

        val installed = app.installRepository.install(server.baseUrl + "install", request, signedIn).toList().last()
        assertEquals(APIResult.Status.SUCCESS, installed.status)
        assertEquals("gw700", installed.data!!.body.gatewayId)
        assertEquals(2, server.received("/install").size)
        assertEquals(1, server.received("/token").size)
        val refreshed = SharedPref.readAuthData()!!.idToken
        assertNotEquals(signedIn, refreshed)
        assertTrue(SharedPref.read("id_token_refreshed", false))

        // Refused again after the refresh: the caller gets the 401, and no endless retry.
        server.setIdTokensAccepted(false)
        val refused = app.installRepository.install(server.baseUrl + "install", request, refreshed).toList().last()
        assertEquals(401, refused.error!!.status_code)
        assertEquals(4, server.received("/install").size)
        val profile = app.profileRepository.getHouseholdProfile(server.baseUrl + "householdprofile", "700", refreshed).toList().last()
        assertEquals(401, profile.error!!.status_code)
        assertEquals(2, server.received("/householdprofile").size)
        assertEquals(3, server.received("/token").size)
    }

    @Test
    fun echoEventsCarryTheSaltedPanelistHashAndAppSettingsPostOnlyChangedValues() {
        app.ncaInit()
        SingleApp.echoCall!!.call(EchoEvent.Troubleshooting.value, "Could not connect")
        until { server.received("/echo/troubleshooting").isNotEmpty() }
        val echo = JSONObject(server.received("/echo/troubleshooting")[0])
        assertEquals("Could not connect", echo.getString("app-message"))
        assertEquals(AuthorityUtil.getUserNameIdHash("7001" + CPPUtil().getUserNameIdHashingSalt()), echo.getString("source"))
        assertFalse(echo.toString().contains("7001"))
        // Location allowed all the time and precisely (with the service on) is echoed so.
        SingleApp.echoCall!!.callForPermissions(AllPermissionStatus(true, true, true, true, true, true, true, false, true))
        until { server.received("/echo/location-permission").size == 2 }
        assertTrue(server.received("/echo/location-permission").any { JSONObject(it).getString("app-message") == "Allow all the time" })

        val settings = AppSettingsAPIService(app.appSettingsRepository)
        settings.appSettings(app.applicationID, mapOf("bluetooth" to "on", "location" to "off"))
        until { server.received("/appsetting").size == 2 }
        settings.appSettings(app.applicationID, mapOf("bluetooth" to "on", "location" to "on"))
        until { server.received("/appsetting").size == 3 }
        assertEquals("key=location&deviceId=${app.applicationID}\n\"on\"", server.received("/appsetting")[2])
    }

    @Test
    fun tracesAreStoredEncryptedWithTheirKindAndTime() {
        app.ncaInit()
        val traceLog = SingleApp.traceLog!!
        val gatewayTime = Date(1_700_000_000_000)
        traceLog.addUITrace(3, ScreenEvent.values()[1], "screen text")
        traceLog.addSystemTrace(SystemEvent.values()[0], "system text")
        traceLog.addGatewayTrace(gatewayTime, 7, 2, "gateway text ".repeat(40))
        var reports = emptyList<Report>()
        until { reports = runBlocking { traceLog.getAllTrace().toList().last().data!! }; reports.size == 3 }
        val ui = reports.single { it.ScreenId != null }
        assertEquals(3, ui.ScreenId)
        assertEquals(1, ui.UIEventId)
        assertEquals(0, reports.single { it.SysEventId != null }.SysEventId)
        val gateway = reports.single { it.GWEventId != null }
        assertEquals(2, gateway.GWLevel)
        assertEquals(gatewayTime, gateway.Timestamp)
        for (report in reports) {
            assertFalse(String(report.EncryptedData, Charsets.ISO_8859_1).contains("text"))
        }
    }
}
