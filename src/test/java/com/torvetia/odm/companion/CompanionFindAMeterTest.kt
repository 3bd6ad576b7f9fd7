package com.torvetia.odm.companion

import android.content.Intent
import android.media.MediaPlayer
import com.torvetia.mqcp.mqttsn_gateway.GatewayAdapter
import com.torvetia.odm.companion.data.local.sharedpref.SharedPref
import com.torvetia.odm.companion.ui.web.WebViewActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import standin.play.ShadowGmsRpc
import java.time.Duration

/**
 * Find a meter in the companion web app: the page picks a meter of its device list and turns the
 * gateway's finder on; what the finder broadcasts comes back to the page, and each search ends in a
 * status sent to the app's API. The page's beep plays until its Back.
 */
@Config(shadows = [ShadowGmsRpc::class, CompanionScreenTestBase.ScriptWebView::class])
class CompanionFindAMeterTest : CompanionScreenTestBase() {
    private val meter = "356938035643809"

    /** The page's device list is kept and one meter of it is looked for. */
    private fun pickMeter(screen: WebViewActivity) {
        command(screen, "saveDeviceList", JSONObject().put("deviceList", JSONArray().put(JSONObject()
            .put("deviceAddress", 2).put("deviceId", meter).put("deviceKey", "00112233445566778899aabbccddeeff")
            .put("deviceTime", 0).put("panelistId", "7001"))))
        command(screen, "requestForFindAMeter", JSONObject().put("selectedMeterID", meter))
    }

    /** The gateway's finder broadcast, with the extra it carries (movement or connected). */
    private fun finder(extra: String, value: Any) {
        val intent = Intent("com.torvetia.mqttsn.bluetooth").setPackage(app.packageName)
            .putExtra("com.torvetia.mqttsn.bluetooth.deviceid", meter)
        app.sendBroadcast(if (value is Int) intent.putExtra(extra, value) else intent.putExtra(extra, value as Boolean))
        idle()
    }

    private fun state() = messages("setFindMeterState").last().getJSONObject("data").getString("state")
    private fun signal() = messages("setFindMeterSignal").last().getJSONObject("data").getInt("signal")

    /** The statuses the API got, once it has count of them. */
    private fun statuses(count: Int): List<String> {
        until { server.received("/findameter").size == count }
        return server.received("/findameter").map { JSONObject(it).getString("status") }
    }

    @Test
    fun theFinderFollowsTheMeterAndEachSearchEndsInAStatus() {
        signedInViewModel()
        val screen = open()
        pickMeter(screen)
        assertEquals(meter, JSONObject(SharedPref.read("devicesData", null, true)!!)
            .getJSONArray("deviceList").getJSONObject(0).getString("deviceId"))

        command(screen, "setFindaMeterEnabled", JSONObject().put("value", true))
        assertTrue(GatewayAdapter.findAMeterEnabled)
        assertEquals("idle", state())
        // The meter moves near (movement 75 of 100), its node connects, then is lost.
        finder("com.torvetia.mqttsn.bluetooth.movement", 75)
        assertEquals(3, signal())
        finder("com.torvetia.mqttsn.bluetooth.connected", true)
        assertEquals("detected", state())
        assertEquals(listOf("Success"), statuses(1))
        finder("com.torvetia.mqttsn.bluetooth.connected", false)
        assertEquals("lost", state())
        assertEquals(0, signal())

        // A new search finds nothing in 60 s; the page then turns the finder off.
        command(screen, "setFindaMeterEnabled", JSONObject().put("value", true))
        idle(Duration.ofSeconds(59))
        assertEquals("idle", state())
        idle(Duration.ofSeconds(2))
        assertEquals("notDetected", state())
        assertEquals("Connection Timed Out", statuses(2)[1])
        command(screen, "setFindaMeterEnabled", JSONObject().put("value", false))
        assertFalse(GatewayAdapter.findAMeterEnabled)
        // That search had ended, so turning the finder off reports nothing.
        Thread.sleep(500)
        assertEquals(2, server.received("/findameter").size)
        // A search still running is reported as cancelled.
        command(screen, "setFindaMeterEnabled", JSONObject().put("value", true))
        idle(Duration.ofSeconds(10))
        command(screen, "setFindaMeterEnabled", JSONObject().put("value", false))
        assertEquals("Cancelled", statuses(3)[2])
        assertEquals("7001", JSONObject(server.received("/findameter")[2]).getString("panelistId"))

        // The beep loops until the page's Back, which tells the page it stopped.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        val player = WebViewActivity::class.java.getDeclaredField("mMediaPlayer").apply { isAccessible = true }
        command(screen, "playBeepSound", JSONObject().put("play", true))
        assertTrue((player.get(screen) as MediaPlayer).run { isPlaying && isLooping })
        command(screen, "backButtonClicked")
        assertNull(player.get(screen))
        assertFalse(messages("playBeepSound").last().getJSONObject("data").getBoolean("play"))
    }

    @Test
    fun backBeforeTheFinderIsOnLeavesTheScreen() {
        val screen = open()
        pickMeter(screen)
        @Suppress("DEPRECATION")
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
    }
}
