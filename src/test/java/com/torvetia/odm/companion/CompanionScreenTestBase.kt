package com.torvetia.odm.companion

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.torvetia.mqcp.mqttsn_gateway.GatewayAdapter
import com.torvetia.odm.companion.ui.web.WebAppInterface
import com.torvetia.odm.companion.ui.web.WebViewActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The companion web app's host screen. Robolectric's WebView runs no script, so a test plays the
 * page: it sends the page's commands through the bridge (WebAppInterface.jsCommand, as the page
 * calls it) and reads the app's messages from the scripts the activity evaluates.
 */
abstract class CompanionScreenTestBase : CompanionTestBase() {

    /**
     * Robolectric's WebView, keeping every script evaluated (its own keeps the last) and handing
     * each callback the page's answer, as a WebView does: the page's postMessage returns nothing.
     */
    @Implements(WebView::class)
    class ScriptWebView : ShadowWebView() {
        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            scripts += script
            super.evaluateJavascript(script, callback)
            callback?.let { Handler(Looper.getMainLooper()).post { it.onReceiveValue("null") } }
        }

        companion object {
            val scripts = CopyOnWriteArrayList<String>()
        }
    }

    protected var screen: ActivityController<WebViewActivity>? = null

    @After
    fun closeScreen() {
        screen?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        ScriptWebView.scripts.clear()
        // The gateway that the screen started ends with the process.
        GatewayAdapter.disposeInstance()
    }

    protected fun idle(duration: Duration = Duration.ofMillis(200)) {
        shadowOf(Looper.getMainLooper()).idleFor(duration)
    }

    /** The user has allowed Bluetooth and location (the gateway's needs), and both are on. */
    protected fun allowBluetoothAndLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
    }

    /** Opens the web app's screen as its intent asks. */
    protected fun open(intent: Intent = Intent(app, WebViewActivity::class.java)): WebViewActivity =
        Robolectric.buildActivity(WebViewActivity::class.java, intent).also { screen = it }.setup().get()
            .also { idle() }

    /** The page sends a command. */
    protected fun command(activity: WebViewActivity, cmd: String, data: JSONObject? = null) {
        WebAppInterface(activity).jsCommand(JSONObject().put("cmd", cmd).apply { data?.let { put("data", it) } }.toString())
        idle()
    }

    /** The messages the app has posted to the page, in order. */
    protected fun messages(): List<JSONObject> = ScriptWebView.scripts.mapNotNull { script ->
        Regex("""^window\.NativeMessageHandler\.postMessage\((".*")\)$""", RegexOption.DOT_MATCHES_ALL)
            .find(script)?.let { JSONObject(JSONArray("[" + it.groupValues[1] + "]").getString(0)) }
    }

    /** The messages posted with this command name. */
    protected fun messages(cmd: String) = messages().filter { it.optString("cmd") == cmd }

    /** Waits, running the main looper, until the page has a message with this command name. */
    protected fun awaitMessage(cmd: String): JSONObject {
        until { idle(); messages(cmd).isNotEmpty() }
        return messages(cmd).last()
    }
}
