package com.torvetia.odm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.SystemClock;
import android.webkit.WebView;

import com.torvetia.mqcp.mqttsn_gateway.GatewayAdapter;
import com.torvetia.odm.metersdkapplication.WebAppWebViewActivity;

import org.eclipse.paho.mqttsn.gateway.client.mesh.MeshNodeControl;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Collections;
import java.util.Properties;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

/**
 * Find a meter in the web app (the Danish market's login helper): the page's commands turn the
 * gateway's finder on, and what the finder reports comes back to the page.
 */
@Config(qualifiers = "da-rDK")
public class FindAMeterTest extends AppTestBase {
    private static final String METER = "356938035643809";
    private final Server broker = new Server();
    private WebView page;

    @After
    public void stopGateway() {
        GatewayAdapter.disposeInstance();
        broker.stopServer();
    }

    /** The page posts a command through its JSMessageHandler object. */
    private void post(String json) throws Exception {
        Object bridge = shadowOf(page).getJavascriptInterface("JSMessageHandler");
        Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
        postMessage.setAccessible(true);
        postMessage.invoke(bridge, json);
        idle(Duration.ofSeconds(1));
    }

    /** The last message the app handed the page (window.NativeMessageHandler.postMessage('...')). */
    private String reply() {
        String script = shadowOf(page).getLastEvaluatedJavascript();
        return script.substring(script.indexOf("('") + 2, script.length() - 2);
    }

    /** The gateway's report that the finder node is connected or not, as it broadcasts it. */
    private void finderConnected(boolean connected) {
        app.sendBroadcast(new Intent("com.torvetia.mqttsn.bluetooth")
                .putExtra("com.torvetia.mqttsn.bluetooth.deviceid", METER)
                .putExtra("com.torvetia.mqttsn.bluetooth.connected", connected));
        idle(Duration.ofSeconds(1));
    }

    /** The household's gateway runs against a loopback broker, with the meter in its mesh. */
    private void startGateway() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Properties properties = new Properties();
        properties.setProperty("host", "localhost");
        properties.setProperty("port", String.valueOf(port));
        properties.setProperty("allow_anonymous", "true");
        properties.setProperty("persistence_enabled", "false");
        properties.setProperty("telemetry_enabled", "false");
        properties.setProperty("websocket_port", "disabled");
        broker.startServer(new MemoryConfig(properties), Collections.emptyList());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        JSONObject meter = new JSONObject().put("deviceId", METER).put("deviceAddress", 2)
                .put("deviceKey", "00112233445566778899aabbccddeeff").put("deviceKeyTime", 0).put("findEnable", false);
        GatewayAdapter.getInstance(app).initializeGWWithConfig(new JSONObject().put("gatewayId", "gw1")
                .put("householdId", "hh1").put("brokerHost", "localhost").put("brokerPort", port).put("keepAlive", 60)
                .put("meshAddress", 1).put("networkKey", "7dd7364cd842ad18c17c2b820c84c3d6")
                .put("appKeyList", new JSONArray().put("63964771734fbd76e3b40519d1d94a48"))
                .put("deviceList", new JSONArray().put(meter)).toString());
        await(() -> shadowOf(app.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner())
                .getScanCallbacks().size() > 0);
    }

    /** The meter's iBeacon (major:minor from its IMEI) reaches the phone's scanner at -50 dBm. */
    private void meterAdvertises() {
        ByteBuffer beacon = ByteBuffer.allocate(30).put(new byte[]{0x1A, (byte) 0xFF, 0x4C, 0x00})
                .put(MeshNodeControl.I_BEACON_MANUFACTURE_DATA).putInt(Integer.parseInt(METER.substring(8, 14))).put((byte) 0xC5);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(beacon.array()), -50, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        idle(Duration.ofSeconds(1));
    }

    @Test
    public void thePagesFinderFollowsTheMeterTillItIsFound() throws Exception {
        startGateway();
        // A panelist signed in on an earlier run opens the app: the web app.
        params.putStringPref(app, "panelist_id", "P1");
        launch();
        page = awaitNext(WebAppWebViewActivity.class).findViewById(R.id.message);
        post("{\"cmd\":\"initBridge\"}");

        post("{\"cmd\":\"requestForFindAMeter\",\"data\":{\"selectedMeterID\":\"" + METER + "\"}}");
        assertEquals("{\"cmd\":\"setFindAMeterStatus\",\"data\":{\"selectedMeterID\":\"" + METER + "\",\"status\":\"\"}}", reply());
        post("{\"cmd\":\"setFindMeterEnabled\",\"data\":{\"value\":true}}");
        assertTrue(GatewayAdapter.findAMeterEnabled);
        assertEquals("{\"cmd\":\"setFindMeterState\",\"data\":{\"state\":\"detecting\"}}", reply());

        // The finder node connects, the meter's beacon comes in strong (movement 100), the node is lost.
        finderConnected(true);
        assertEquals("{\"cmd\":\"setFindMeterState\",\"data\":{\"state\":\"detected\"}}", reply());
        await(() -> {
            meterAdvertises();
            return reply().equals("{\"cmd\":\"setFindMeterSignal\",\"data\":{\"signal\":\"4\"}}");
        });
        finderConnected(false);
        assertEquals("{\"cmd\":\"setFindMeterSignal\",\"data\":{\"signal\":\"0\"}}", reply());

        post("{\"cmd\":\"setMeterFound\",\"data\":{\"value\":true}}");
        assertEquals("{\"cmd\":\"setFindAMeterStatus\",\"data\":{\"selectedMeterID\":\"" + METER + "\",\"status\":\"found\"}}", reply());
        // The next meter looked for is not found yet; leaving the screen turns the finder off.
        post("{\"cmd\":\"requestForFindAMeter\",\"data\":{\"selectedMeterID\":\"356938035643800\"}}");
        assertEquals("{\"cmd\":\"setFindAMeterStatus\",\"data\":{\"selectedMeterID\":\"356938035643800\",\"status\":\"\"}}", reply());
        activities.get(activities.size() - 1).pause().stop().destroy();
        assertFalse(GatewayAdapter.findAMeterEnabled);
    }
}
