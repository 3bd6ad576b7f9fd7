package com.torvetia.odm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.location.LocationManager;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.torvetia.meter.LoginHelperFactory;
import com.google.firebase.messaging.RemoteMessage;
import com.torvetia.meter.fcm.MeterSdkInstanceIDService;
import com.torvetia.mqcp.mqttsn_gateway.GatewayAdapter;
import com.torvetia.odm.metersdkapplication.MAFWebAppUtil;
import com.torvetia.odm.metersdkapplication.MainForegroundService;
import com.torvetia.odm.metersdkapplication.WebAppWebViewActivity;
import com.torvetia.odm.metersdkapplication.ui.webpermissions.WebPermissionActivity;
import com.torvetia.odm.reactjs.JavascriptEvaluator;
import com.torvetia.odm.reactjs.MAFUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.fdl.FDLSendService;
import nielsen.metersdk.utilities.MeterSdkConstants;
import nielsen.metersdk.utilities.PermissionsUtility;
import nielsen.metersdk.utilities.TokenUtil;

/**
 * The web app's screen, its JS bridge and the gateway's panel tools in a web app market (Denmark),
 * from the app's start.
 */
@Config(qualifiers = "da-rDK")
public class WebAppBridgeTest extends AppTestBase {

    private final MAFUtil maf = MAFUtil.getInstance();

    private WebAppWebViewActivity webApp() throws Exception {
        launch();
        WebAppWebViewActivity screen = (WebAppWebViewActivity) next();
        // On the login host the screen asks for the meter's service, which Android runs.
        runService();
        assertNotNull(service);
        return screen;
    }

    private static WebView page(WebAppWebViewActivity screen) {
        return screen.findViewById(R.id.message);
    }

    /** Calls a method of a JS interface object as the page's script does. */
    private static void js(WebView page, String object, String method, String argument) throws Exception {
        Object bridge = shadowOf(page).getJavascriptInterface(object);
        Method m = bridge.getClass().getMethod(method, String.class);
        m.setAccessible(true);
        m.invoke(bridge, argument);
    }

    private static void post(WebView page, JSONObject message) throws Exception {
        js(page, "JSMessageHandler", "postMessage", message.toString());
    }

    private static JSONObject command(String cmd, JSONObject data) throws Exception {
        return new JSONObject().put("cmd", cmd).put("data", data);
    }

    /** The replies queued for the page, in order, as the page would get them. */
    private List<JSONObject> queued() throws Exception {
        List<JSONObject> replies = new ArrayList<>();
        for (JavascriptEvaluator evaluator : new ArrayList<>(MAFWebAppUtil.getInstance().webViewClientVisitor.javascriptList)) {
            replies.add(reply(evaluator.evaluate(app)));
        }
        return replies;
    }

    private static JSONObject reply(String script) throws Exception {
        String prefix = "window.NativeMessageHandler.postMessage('";
        assertTrue(script, script.startsWith(prefix) && script.endsWith("')"));
        return new JSONObject(script.substring(prefix.length(), script.length() - 2).replace("\\'", "'").replace("\\\\", "\\"));
    }

    private static String last(WebView page) throws Exception {
        String script = shadowOf(page).getLastEvaluatedJavascript();
        return script == null ? null : reply(script).getString("cmd");
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** The page hands over the app's config, with the panel tools' links on the stand-in. */
    private void appConfig(WebView page) throws Exception {
        String base = server.getBaseUrl();
        JSONObject param = new JSONObject().put("getdevicelist_endpoint_links", link(base + "panel/devicelist"))
                .put("getgatewayconfig_endpoint_links", link(base + "panel/gatewayconfig"))
                .put("getclientcertificate_endpoint_links", link(base + "panel/certificate"));
        String body = new JSONObject().put("body", new JSONObject().put("param", param).toString()).toString();
        post(page, command("setAppConfig", new JSONObject().put("app_config", Base64.getEncoder().encodeToString(body.getBytes("UTF-8")))));
    }

    @Test
    public void theWebAppOpensItsHostAndFollowsLoginAndLogoutPages() throws Exception {
        WebAppWebViewActivity screen = webApp();
        WebView page = page(screen);
        assertEquals(maf.HOST, shadowOf(page).getLastLoadedUrl());
        assertEquals(LoginHelperFactory.getInstance().getLoginHelper().getRequestHeaders(), shadowOf(page).getLastAdditionalHttpHeaders());

        // A url extra loads that page; the panel's own links are loaded with the headers.
        @SuppressWarnings("unchecked")
        ActivityController<WebAppWebViewActivity> controller = (ActivityController<WebAppWebViewActivity>) activities.get(activities.size() - 1);
        controller.newIntent(new Intent(app, WebAppWebViewActivity.class).putExtra("url", maf.ITAM_LOGIN));
        assertEquals(maf.ITAM_LOGIN, shadowOf(page).getLastLoadedUrl());
        WebViewClient client = shadowOf(page).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(page, maf.ITAM_PANELIST_APP + "home"));
        assertEquals(maf.ITAM_PANELIST_APP + "home", shadowOf(page).getLastLoadedUrl());
        // A host on another domain whose name only starts the same way is not loaded with the headers.
        client.shouldOverrideUrlLoading(page, "https://panel.apps.example.other.example/home");
        assertEquals(maf.ITAM_PANELIST_APP + "home", shadowOf(page).getLastLoadedUrl());

        // The panelist app's page: logged in, and the meter is asked to sign in.
        client.onPageFinished(page, maf.ITAM_PANELIST_APP);
        assertEquals("logged_in", params.getStringPref(app, "app_login_state"));
        Intent signIn = broadcasts("com.torvetia.intent.ENTERED_CREDENTIALS").get(0);
        assertEquals("noemail@home.com", signIn.getStringExtra(MeterSdkConstants.getInstance().PANELIST_ID_STORED_USERNAME));

        // The logout page logs out and invalidates the panelist (Denmark is not Norway).
        params.putStringPref(app, "panelist_id", "P1");
        client.onPageFinished(page, maf.ITAM_LOGOUT);
        assertEquals("logged_out", params.getStringPref(app, "app_login_state"));
        assertNull(params.getStringPref(app, "panelist_id"));
        // So does the login page reached while signed in.
        params.putStringPref(app, "panelist_id", "P1");
        client.onPageFinished(page, maf.ITAM_LOGIN);
        assertNull(params.getStringPref(app, "panelist_id"));
    }

    private static String token(String subject) {
        return JWT.create().withSubject(subject)
                .withExpiresAt(new Date(System.currentTimeMillis() + 3600000)).sign(Algorithm.HMAC256("issuer-key"));
    }

    /** The panelist signs in with the page's token. */
    private void signIn(WebView page) throws Exception {
        js(page, "Token", "setToken", token("anna@example.com"));
        await(() -> "P1".equals(params.getStringPref(app, "panelist_id")));
    }

    /** Sweden, from the launcher: the page's token signs the panelist in at the server. */
    @Test
    @Config(qualifiers = "sv-rSE")
    public void aTokenFromThePageSignsThePanelistInAtTheServer() throws Exception {
        launcher();
        next();
        WebAppWebViewActivity screen = (WebAppWebViewActivity) next();
        runService();
        WebView page = page(screen);
        js(page, "Token", "setToken", "not-a-token");
        assertTrue(broadcasts("com.torvetia.intent.ENTERED_CREDENTIALS").isEmpty());

        // A panelist the server does not know is refused, and the app stays signed out.
        js(page, "Token", "setToken", token("nobody@example.com"));
        await(() -> server.received("/plv/device").size() == 1);
        idle(Duration.ofSeconds(1));
        assertNull(params.getStringPref(app, "panelist_id"));
        assertNull(TokenUtil.getInstance().getAccessTokenString(app));
        assertEquals("unregistered", params.getStringPref(app, "meter_state_output_string"));

        // The server knows the token's subject: the meter keeps what it answers and registers.
        js(page, "Token", "setToken", token("anna@example.com"));
        await(() -> "fullyFunctional".equals(params.getStringPref(app, "meter_state_output_string")));
        assertEquals(2, server.received("/plv/device").size());
        assertEquals("P1", params.getStringPref(app, "panelist_id"));
        assertEquals("M1", params.getStringPref(app, "mobile_id"));
        assertEquals("token-M1", TokenUtil.getInstance().getAccessTokenString(app));
        post(page, new JSONObject().put("cmd", "initBridge"));
        assertTrue(queued().stream().anyMatch(reply -> "bridgeInitialized".equals(reply.optString("cmd"))));
        await(() -> !server.received("/heartbeat").isEmpty());

        // The messaging token is reported, and a push data message runs and is acked.
        MeterSdkInstanceIDService messaging = Robolectric.buildService(MeterSdkInstanceIDService.class).create().get();
        messaging.onNewToken("fcm-1");
        await(() -> "fcm-1".equals(params.getStringPref(app, "fcm_token_report")));
        Bundle message = new Bundle();
        message.putString("command", "setParam");
        message.putString("data", "{\"cmd_retry_count\":\"7\"}");
        messaging.onMessageReceived(new RemoteMessage(message));
        await(() -> params.getIntPref(app, "cmd_retry_count") == 7);
        await(() -> server.received("/ack").stream().anyMatch(body -> body.contains("setParam")));
    }

    /** The system's permission dialog: the user grants what the screen asks for. */
    private void grant(WebPermissionActivity screen, String... expected) {
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertArrayEquals(expected, request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        shadowOf(app).grantPermissions(expected);
        answer(screen, request);
    }

    @Test
    public void thePanelistPageAsksForTheGatewaysMissingPermissionsInTurn() throws Exception {
        params.putBoolPref(app, "gateway_is_enabled", true);
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        launcher();
        next();
        WebView page = page((WebAppWebViewActivity) next());
        runService();
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.onPageFinished(page, maf.ITAM_PANELIST_APP);
        WebPermissionActivity asking = awaitNext(WebPermissionActivity.class);
        grant(asking, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        grant(asking, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        grant(asking, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertTrue(asking.isFinishing());

        // All granted: the page's next load opens nothing.
        client.onPageFinished(page, maf.ITAM_PANELIST_APP);
        idle(Duration.ofSeconds(1));
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertTrue(i.getComponent() == null || !WebPermissionActivity.class.getName().equals(i.getComponent().getClassName()));
        }
    }

    @Test
    public void initBridgeAnswersDeviceConfigNetworkBridgeAndPermissionsInOrder() throws Exception {
        WebView page = page(webApp());
        signIn(page);
        post(page, new JSONObject().put("cmd", "initBridge"));
        List<String> commands = new ArrayList<>();
        for (JSONObject reply : queued()) {
            commands.add(reply.getString("cmd"));
        }
        assertEquals(List.of("setDeviceCharacteristics", "getAppConfig", "setNetworkInfo", "bridgeInitialized",
                "setPermissionStatus"), commands);
        JSONObject device = queued().get(0).getJSONObject("data");
        assertEquals("0123456789abcdef", device.getString("hardware_id"));
        assertEquals("3.0.0", queued().get(3).getJSONObject("data").getString("app_version"));
        assertTrue(queued().get(4).getJSONObject("data").getJSONObject("status").has("pushNotification"));
        idle(Duration.ofSeconds(1));
        assertTrue(MAFWebAppUtil.getInstance().webViewClientVisitor.javascriptList.isEmpty());
        assertEquals("setPermissionStatus", last(page));
    }

    @Test
    public void theWebCommandsStoreAskAndAnswer() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        server.addGateway("H1", "GW1", new JSONArray().put(new JSONObject().put("deviceId", "M7").put("deviceAddress", 3)
                .put("deviceKey", "k").put("deviceKeyTime", 5)));
        WebAppWebViewActivity screen = webApp();
        WebView page = page(screen);
        signIn(page);
        post(page, new JSONObject().put("cmd", "initBridge"));
        idle(Duration.ofSeconds(1));

        post(page, command("setDeviceId", new JSONObject().put("device_id", "D9")));
        post(page, command("setDeviceUser", new JSONObject().put("username", "anna").put("panelistid", "P1").put("household_id", "H1")));
        assertEquals("D9", params.getStringPref(app, "device_id"));
        assertEquals("H1", params.getStringPref(app, "household_id"));
        appConfig(page);
        assertTrue(params.getBoolPref(app, "appConfigProcessed", false));

        // Push notifications stay undetermined until the page's onboarding has passed them.
        post(page, new JSONObject().put("cmd", "getPermissionStatus"));
        idle(Duration.ofSeconds(1));
        JSONObject push = reply(shadowOf(page).getLastEvaluatedJavascript()).getJSONObject("data").getJSONObject("status").getJSONObject("pushNotification");
        assertEquals("undetermined", push.getString("appLevel"));
        post(page, command("setOnboarding", new JSONObject().put("notifications_post_permission", "done")));
        idle(Duration.ofSeconds(1));
        push = reply(shadowOf(page).getLastEvaluatedJavascript()).getJSONObject("data").getJSONObject("status").getJSONObject("pushNotification");
        assertEquals("allowed", push.getString("appLevel"));

        // The user's answer for location is that of location, and it is given once.
        post(page, command("setOnboarding", new JSONObject().put("location", "done")));
        post(page, command("requestUserForPermission", new JSONObject().put("permissionName", "location")));
        idle(Duration.ofSeconds(1));
        JSONObject action = reply(shadowOf(page).getLastEvaluatedJavascript());
        assertEquals("setUserActionForPermission", action.getString("cmd"));
        JSONObject status = action.getJSONObject("data").getJSONObject("status");
        PermissionsUtility permissions = PermissionsUtility.getInstance();
        assertEquals(permissions.getLocationServiceString(app), status.getString("deviceLevel"));
        assertEquals(permissions.getLocationPermissionString(app), status.getString("appLevel"));
        post(page, command("requestUserForPermission", new JSONObject().put("permissionName", "preciseLocation")));
        idle(Duration.ofSeconds(1));
        status = reply(shadowOf(page).getLastEvaluatedJavascript()).getJSONObject("data").getJSONObject("status");
        assertEquals("na", status.getString("appLevel"));

        // The household's devices from the panel tools.
        post(page, new JSONObject().put("cmd", "getDeviceList"));
        await(() -> "setDeviceList".equals(lastCmd(page)));
        JSONObject list = reply(shadowOf(page).getLastEvaluatedJavascript()).getJSONObject("data");
        assertEquals("M7", list.getJSONArray("deviceList").getJSONObject(0).getString("deviceId"));
        assertEquals(1, server.received("/panel/devicelist").size());

        // The meter's sound plays and stops; an unknown command is ignored.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        post(page, new JSONObject().put("cmd", "meterSoundExample"));
        assertTrue(screen.mediaPlayer.isPlaying());
        post(page, new JSONObject().put("cmd", "meterSoundExample"));
        assertNull(screen.mediaPlayer);
        int queuedBefore = MAFWebAppUtil.getInstance().webViewClientVisitor.javascriptList.size();
        post(page, new JSONObject().put("cmd", "noSuchCommand"));
        assertEquals(queuedBefore, MAFWebAppUtil.getInstance().webViewClientVisitor.javascriptList.size());
    }

    private String lastCmd(WebView page) {
        try {
            return last(page);
        } catch (Exception e) {
            return null;
        }
    }

    private static String inDays(int days) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days)));
    }

    /** The gateway is Norway's. */
    @Test
    @Config(qualifiers = "nb-rNO")
    public void theGatewayGetsItsConfigurationAndItsCertificateIsRenewedOrExpires() throws Exception {
        // A new process: the adapter that an earlier test's app left in this JVM is dropped.
        GatewayAdapter.disposeInstance();
        server.addGateway("H1", "GW1", new JSONArray());
        server.setCertificateDays(30);
        WebAppWebViewActivity screen = webApp();
        @SuppressWarnings("unchecked")
        ActivityController<WebAppWebViewActivity> controller = (ActivityController<WebAppWebViewActivity>) activities.get(activities.size() - 1);
        WebView page = page(screen);
        signIn(page);
        params.putStringPref(app, "household_id", "H1");
        appConfig(page);

        params.putBoolPref(app, "gateway_is_enabled", true);

        // The meter service, which the web sign-in starts, fetches the gateway's configuration.
        service = Robolectric.buildService(MainForegroundService.class).create().startCommand(0, 1);
        await(() -> "GW1".equals(params.getStringPref(app, "gatewayId")));
        await(() -> GatewayAdapter.getInstance(app).isGatewayServiceRunning());
        assertEquals("GW1", params.getStringPref(app, "gatewayId"));
        assertEquals(inDays(30), params.getStringPref(app, "certificate_expiration_date"));

        // Inside the renewal window, a pause asks for a new certificate, which the gateway gets.
        server.setCertificateDays(365);
        params.putStringPref(app, "certificate_expiration_date", inDays(3));
        controller.pause();
        await(() -> inDays(365).equals(params.getStringPref(app, "certificate_expiration_date")));
        controller.resume();
        assertEquals("GW1", params.getStringPref(app, "gatewayId"));
        assertNotNull(params.getStringPref(app, "panelist_id"));

        // Expired: the gateway is cleared and the panelist sent to the login page.
        params.putStringPref(app, "certificate_expiration_date", inDays(-1));
        controller.pause();
        assertTrue(TextUtils.isEmpty(params.getStringPref(app, "gatewayConfig")));
        assertTrue(TextUtils.isEmpty(params.getStringPref(app, "household_id")));
        assertFalse(GatewayAdapter.getInstance(app).isGatewayServiceRunning());
        assertNull(params.getStringPref(app, "panelist_id"));
        controller.resume();
        assertEquals(maf.ITAM_LOGIN, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aPanelistsWebAppSendsTheForegroundHeartbeatOnEachResumeAndTheStartLogOnce() throws Exception {
        // A panelist signed in before.
        params.putStringPref(app, "panelist_id", "P1");
        webApp();
        @SuppressWarnings("unchecked")
        ActivityController<WebAppWebViewActivity> controller = (ActivityController<WebAppWebViewActivity>) activities.get(activities.size() - 1);
        // The heartbeat asks for the meter's service; it runs as Android runs it.
        starts();
        Intent started = services.stream()
                .filter(i -> MainForegroundService.class.getName().equals(i.getComponent().getClassName())).findFirst().get();
        service = Robolectric.buildService(MainForegroundService.class, started).create().startCommand(0, 1);
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, MainForegroundService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(info));
        await(() -> heartbeats() == 1);
        assertEquals(1, starts());

        // The screen drives the visitor's whole lifecycle from each resume and pause: each resume
        // is an entry that sends the heartbeat again, but not the start log.
        controller.pause().resume();
        await(() -> heartbeats() == 2);
        assertEquals(1, starts());
    }

    private long heartbeats() {
        return broadcasts("heartbeat").stream().filter(i -> "enter_foreground".equals(i.getStringExtra("reason"))).count();
    }

    private final List<Intent> services = new ArrayList<>();

    /** The diagnostic log's sends with reason "start" that the app asked for. */
    private long starts() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            services.add(i);
        }
        return services.stream().filter(i -> FDLSendService.class.getName().equals(i.getComponent().getClassName())
                && "start".equals(i.getStringExtra(FDL.REASON_EXTRA))).count();
    }
}
