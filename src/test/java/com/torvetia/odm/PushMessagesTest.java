package com.torvetia.odm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.torvetia.meter.fcm.MeterSdkInstanceIDService;
import com.torvetia.meter.fcm.MeterSdkMessagingService;
import com.torvetia.mqcp.mqttsn_gateway.GatewayAdapter;
import com.torvetia.odm.companion.ui.web.WebViewActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

import standin.play.PlayServices;
import standin.play.ShadowGmsRpc;
import standin.play.ShadowGoogleApiAvailability;
import standin.play.ShadowIntegrityManagerFactory;
import testsupport.Helpers;

/**
 * Push messages and the messaging token through the messaging service as Android and Firebase
 * run it, with the Play services stand-in handing out the token and the messages.
 */
@Config(shadows = {ShadowGmsRpc.class, ShadowGoogleApiAvailability.class, ShadowIntegrityManagerFactory.class})
public class PushMessagesTest extends AppTestBase {

    private static final String SENDER = "100000000000";

    /** Android binds the app's messaging service for the messages that Firebase hands it. */
    @Before
    @Override
    public void startApp() throws Exception {
        MeterSdkInstanceIDService service = Robolectric.buildService(MeterSdkInstanceIDService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MeterSdkInstanceIDService.class),
                service.onBind(new Intent("com.google.firebase.MESSAGING_EVENT")));
        super.startApp();
    }

    @After
    public void disposeGateway() {
        GatewayAdapter.disposeInstance();
    }

    private String token() throws Exception {
        Task<String> task = FirebaseMessaging.getInstance().getToken();
        await(task::isComplete);
        return task.getResult();
    }

    /** The token reports: set-ODM-parameter posts without the EULA status. */
    private List<JSONObject> tokenReports() throws Exception {
        List<JSONObject> reports = new java.util.ArrayList<>();
        for (String body : server.received("/ack")) {
            JSONObject cmd = new JSONObject(body).getJSONObject("tdcp").getJSONObject("cmd");
            if (cmd.has("setOdmParam") && !cmd.getJSONObject("setOdmParam").has("eula")) {
                reports.add(cmd.getJSONObject("setOdmParam"));
            }
        }
        return reports;
    }

    @Test
    public void aNewTokenIsKeptAndSentToTheServerOnce() throws Exception {
        register();
        String token = token();
        await(() -> token.equals(params.getStringPref(app, "fcm_token_report")));
        assertEquals(token, params.getStringPref(app, "fcm.token"));
        assertEquals(1, tokenReports().size());
        assertEquals(token, tokenReports().get(0).getString("fcmId"));

        // The token is Firebase's until Play services changes it: asked again, nothing is sent.
        assertEquals(token, token());
        idle(java.time.Duration.ofSeconds(1));
        assertEquals(1, tokenReports().size());
    }

    @Test
    public void meterModeMessagesReachTheMeterTheGatewayAndTheIntegrityCheck() throws Exception {
        register();
        // A data message runs as a server command.
        PlayServices.deliver(app, SENDER, Map.of("command", "setParam", "data", "{\"cmd_retry_count\":\"7\"}"),
                null, null, false);
        await(() -> params.getIntPref(app, "cmd_retry_count") == 7);

        // A notification goes into the notifications list, which the main screen is told of.
        PlayServices.deliver(app, SENDER, Map.of(), "Points", "You earned 50 points", false);
        await(() -> params.getParamValuesKeepOrder(app, "push_notifications").stream()
                .anyMatch(n -> n.contains("You earned 50 points")));
        // Sent on the messaging thread right after the notification is stored.
        await(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.torvetia.intent.ACTION_UPDATE_FCM_NOTIFICATIONS".equals(i.getAction())));

        // The foreground-service message cold-starts the gateway from the configuration it last had,
        // in both services.
        for (int i = 0; i < 2; i++) {
            GatewayAdapter.disposeInstance();
            app.getSharedPreferences("mqttsn_gateway", Context.MODE_PRIVATE).edit().putString("lastConfig",
                    new JSONObject().put("gatewayId", "GW1").put("householdId", "H1").put("brokerHost", "localhost")
                            .put("brokerPort", 1).toString()).commit();
            assertFalse(GatewayAdapter.getInstance(app).isGatewayServiceRunning());
            if (i == 0) {
                PlayServices.deliver(app, SENDER, Map.of("isForegroundService", "true"), null, null, true);
                runMessagingService();
            } else {
                Bundle message = new Bundle();
                message.putString("isForegroundService", "true");
                Robolectric.buildService(MeterSdkMessagingService.class).create().get()
                        .onMessageReceived(new RemoteMessage(message));
            }
            await(() -> GatewayAdapter.getInstance(app).isGatewayServiceRunning());
        }

        // The integrity check: the Play Store's token cannot be decoded without the service
        // account's key, which ends the check in its own error path; a refusal is kept.
        PlayServices.deliver(app, SENDER, Map.of("integrity", "true"), null, null, false);
        await(() -> Helpers.logText(app).contains("Google Play Integrity API req"));
        assertNull(params.getStringPref(app, "verdict_app_licensing"));
        assertNull(params.getStringPref(app, "play_integrity_request"));
        PlayServices.refuseIntegrity(-2);
        PlayServices.deliver(app, SENDER, Map.of("integrity", "true"), null, null, false);
        await(() -> params.getStringPref(app, "play_integrity_request") != null);
        assertTrue(params.getStringPref(app, "play_integrity_request").contains("-2"));
    }

    @Test
    public void companionModeMessagesOpenTheCompanionWebAppOnItsNotifications() throws Exception {
        params.putBoolPref(app, "companion_mode", true);
        PlayServices.deliver(app, SENDER, Map.of(), "Reminder", "Wear your meter", false);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        await(() -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> "Wear your meter".equals(shadowOf(n).getContentText().toString())));
        Notification shown = shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> "Reminder".equals(shadowOf(n).getContentTitle().toString())).findFirst().get();
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(WebViewActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("notification_navigate", false));
        // Not the meter's list.
        assertTrue(params.getParamValuesKeepOrder(app, "push_notifications").isEmpty());
    }

    /** Runs the messaging service that a high-priority message started, as Android does. */
    private void runMessagingService() throws Exception {
        await(() -> {
            Intent started = shadowOf(app).peekNextStartedService();
            if (started != null && started.getComponent() != null
                    && MeterSdkInstanceIDService.class.getName().equals(started.getComponent().getClassName())) {
                return true;
            }
            if (started != null) {
                shadowOf(app).getNextStartedService();
            }
            return false;
        });
        Robolectric.buildService(MeterSdkInstanceIDService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }
}
