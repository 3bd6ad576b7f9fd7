package com.torvetia.odm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.webkit.WebView;

import com.torvetia.odm.companion.CompanionScreenTestBase.ScriptWebView;
import com.torvetia.odm.metersdkapplication.WebAppWebViewActivity;
import com.torvetia.odm.reactjs.MAFCommandProcessor;
import com.torvetia.odm.reactjs.MAFUtil;
import com.torvetia.odm.reactjs.WebViewClientVisitor;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.nano.NanoDevice;
import standin.nano.NanoDevice.Network;
import standin.nano.ShadowNanoGatt;
import standin.nano.ShadowNanoLeScanner;
import testsupport.Helpers;

/**
 * The web app's Nano Wi-Fi provisioning: the page's commands drive the app's BLE code against
 * the Nano device stand-in, and the app's replies go back into the page.
 */
@Config(qualifiers = "da-rDK", shadows = {ShadowNanoGatt.class, ShadowNanoLeScanner.class, ScriptWebView.class})
public class NanoWifiProvisioningTest extends AppTestBase {
    private static final List<Network> HOME = List.of(
            new Network("Home 5G", 48, 36, "WPA2", "hemmeligt"),
            new Network("Cafe", 71, 6, "open", ""));
    private final List<String> replies = new ArrayList<>();
    private WebView page;
    private int seen;

    @Before
    public void signedInWithBluetooth() {
        // A panelist signed in before; the phone's Bluetooth is on and the app may use it.
        params.putStringPref(app, "panelist_id", "P1");
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        // A new process: no scan results kept from before, and no script queued for or run by a page.
        MAFCommandProcessor.getInstance().deviceWifiListModel = null;
        WebViewClientVisitor visitor = MAFUtil.getInstance().getWebViewClientVisitor(MAFUtil.getInstance().HOST);
        visitor.javascriptList.clear();
        visitor.javascriptVisitorList.clear();
        ScriptWebView.Companion.getScripts().clear();
    }

    private void openPage() throws Exception {
        launch();
        Activity web = awaitNext(WebAppWebViewActivity.class);
        page = web.findViewById(R.id.message);
        // The web screen asks for the meter's service; it runs as Android runs it.
        runService();
        idle(Duration.ofSeconds(3));
    }

    /** Posts a command as the page does. */
    private void post(String cmd, String data) throws Exception {
        Object handler = shadowOf(page).getJavascriptInterface("JSMessageHandler");
        Method postMessage = handler.getClass().getMethod("postMessage", String.class);
        postMessage.setAccessible(true);
        postMessage.invoke(handler, "{\"cmd\":\"" + cmd + "\"" + (data == null ? "" : ",\"data\":" + data) + "}");
    }

    /** Waits (up to timeoutSeconds) for the page to get a reply of this cmd; returns its data. */
    private JSONObject reply(String cmd, int timeoutSeconds) throws Exception {
        JSONObject[] found = new JSONObject[1];
        Helpers.until(() -> {
            List<String> scripts = ScriptWebView.Companion.getScripts();
            while (seen < scripts.size()) {
                replies.add(scripts.get(seen++));
            }
            for (String r : replies) {
                if (r.contains("\"cmd\":\"" + cmd + "\"")) {
                    replies.remove(r);
                    String json = r.substring(r.indexOf("('") + 2, r.lastIndexOf("')")).replace("\\\"", "\"").replace("\\\\", "\\");
                    try {
                        found[0] = new JSONObject(json).optJSONObject("data");
                    } catch (JSONException e) {
                        throw new AssertionError(r, e);
                    }
                    if (found[0] == null) {
                        found[0] = new JSONObject();
                    }
                    return true;
                }
            }
            return false;
        }, timeoutSeconds * 1000L, () -> {
            idle(Duration.ofMillis(100));
            Thread.sleep(20);
        }, () -> "no " + cmd + "; page got " + replies);
        return found[0];
    }

    private NanoDevice nano(List<Network> networks, long upDelayMillis) {
        return new NanoDevice(app, "C0:FF:EE:00:00:01", 0x21, new byte[]{0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC},
                0x01020307, networks, upDelayMillis).powerOn();
    }

    private void connect() throws Exception {
        post("enableBTScanMode", null);
        assertTrue(reply("setBTConnectionStatus", 20).getBoolean("value"));
    }

    @Test
    public void nanoJoinsTheHomeWifiThroughThePage() throws Exception {
        NanoDevice nano = nano(HOME, 4000);
        openPage();

        connect();
        post("startWiFiScan", null);
        JSONObject found = reply("setWiFiScanResults", 30);
        assertEquals(2, found.getJSONArray("wifiList").length());
        JSONObject home = found.getJSONArray("wifiList").getJSONObject(0);
        assertEquals("Home 5G", home.getString("ssid"));
        assertEquals("48", home.getString("rssi"));
        assertEquals("WPA2", home.getString("securityMode"));
        assertEquals("CCMP", home.getString("cipherMode"));
        assertEquals(36, home.getInt("channel"));
        assertEquals("None", found.getJSONArray("wifiList").getJSONObject(1).getString("securityMode"));

        post("shareWifiCrendentials", "{\"ssid\":\"Home 5G\",\"password\":\"hemmeligt\"}");
        assertTrue(reply("setWiFiConnectionStatus", 60).getBoolean("value"));
        // The meter is asked for the PASSWORD_UPDATE heartbeat.
        await(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "heartbeat".equals(i.getAction()) && "password_update".equals(i.getStringExtra("reason"))));

        post("endNanoWifiPasswordUpdateProcess", null);
        assertFalse(nano.isConnected());
        // The link's end reaches the page.
        assertFalse(reply("setBTConnectionStatus", 10).getBoolean("value"));
    }

    @Test
    public void scanAndCredentialFailuresReachThePage() throws Exception {
        // No network in reach: the page gets an empty result.
        NanoDevice nano = nano(List.of(), 0);
        openPage();
        connect();
        post("startWiFiScan", null);
        assertFalse(reply("setWiFiScanResults", 30).has("wifiList"));

        // A network the device does not see: it refuses the config.
        post("shareWifiCrendentials", "{\"ssid\":\"Home 5G\",\"password\":\"hemmeligt\"}");
        assertFalse(reply("setWiFiConnectionStatus", 60).getBoolean("value"));
        assertTrue(nano.isConnected());

        // A wrong password: accepted, but the Wi-Fi never comes up (20 status polls).
        post("endNanoWifiPasswordUpdateProcess", null);
        assertFalse(reply("setBTConnectionStatus", 10).getBoolean("value"));
        nano = nano(HOME, 0);
        connect();
        post("shareWifiCrendentials", "{\"ssid\":\"Home 5G\",\"password\":\"forkert\"}");
        assertFalse(reply("setWiFiConnectionStatus", 180).getBoolean("value"));
    }
}
