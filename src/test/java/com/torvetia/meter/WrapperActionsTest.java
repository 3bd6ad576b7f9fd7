package com.torvetia.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;

import java.time.Duration;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.fdl.FDLSendService;

/**
 * The wrapper's other receiver actions and calls: inactivity, files, settings, EULA status, VPN,
 * server messages and push notifications.
 */
public class WrapperActionsTest extends MeterTestBase {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private void lastUploadDaysAgo(int days) {
        params.putLongPref(context, "time_of_event_log_upload", System.currentTimeMillis() - days * DAY);
    }

    @Test
    public void inactivityChangesTheStatus() throws Exception {
        register();
        lastUploadDaysAgo(4);
        broadcast(new Intent("com.torvetia.intent.ACTION_RESET_INACTIVITY_CHECKER"));
        await(() -> called("updateUIState [null, ACTION_NEEDED_FROM_INACTIVITY]"));
        lastUploadDaysAgo(8);
        broadcast(new Intent("com.torvetia.intent.ACTION_RESET_INACTIVITY_CHECKER"));
        await(() -> called("updateUIState [null, INACTIVE]"));

        // The hourly check sees the new upload.
        calls.clear();
        lastUploadDaysAgo(0);
        idle(Duration.ofHours(1));
        await(() -> called("updateUIState [null, ACTIVE]"));
    }

    private boolean startedService(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(context).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void fileSettingEulaAndVpnActions() throws Exception {
        params.putBoolPref(context, "feature_flag_vpn", true);
        register();
        Intent fileOps = new Intent("com.torvetia.intent.FILE_OPS");
        broadcast(fileOps.putExtra("type", MeterEventMessageType.EMAIL_FDL.ordinal()));
        assertTrue(shadowOf(context).getBroadcastIntents().stream()
                .anyMatch(i -> "com.torvetia.intent.SHOW_FEEBACK".equals(i.getAction())));
        broadcast(fileOps.putExtra("type", MeterEventMessageType.STORE_FDL.ordinal()));
        assertTrue(startedService(FDLSendService.class));
        broadcast(fileOps.putExtra("type", MeterEventMessageType.EXIT_APP.ordinal()));
        assertTrue(called("closeApp"));

        broadcast(new Intent("com.torvetia.intent.CHECK_APP_SETTING_AND_UI_HANDLING").putExtra("force_status_update", true));
        assertTrue(calls.stream().anyMatch(c -> c.startsWith("checkAppSettingsAndShowMainUI") && c.endsWith("true]")));

        broadcast(new Intent("com.torvetia.intent.EULA_STATUS_UPDATE").putExtra("eula_status_report", "shown"));
        await(() -> eulaStatusReports().contains("shown"));
        assertFalse(called("showEulaUI"));
        broadcast(new Intent("com.torvetia.intent.EULA_STATUS_UPDATE").putExtra("eula_status_report", "not_shown"));
        await(() -> eulaStatusReports().contains("not_shown"));
        assertTrue(called("showEulaUI"));

        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        int callbacks = shadowOf(connectivityManager).getNetworkCallbacks().size();
        broadcast(new Intent("com.torvetia.intent.ACTION_RECONNECT_ON_NETWORK_AVAIABLE"));
        assertEquals(callbacks + 1, shadowOf(connectivityManager).getNetworkCallbacks().size());

        assertTrue(MeterSdk.getVpn().isEnabled());
        broadcast(new Intent("com.torvetia.intent.ACTION_DISABLE_VPN_INTENT"));
        assertTrue(params.getBoolPref(context, "disable_vpn"));
        assertFalse(MeterSdk.getVpn().isEnabled());
    }

    @Test
    public void serverMessagesAndPushNotifications() throws Exception {
        // Not signed in: the token's post fails, so it is not taken as reported.
        wrapper.sendFcmTokenToServerIfNew("fcm-1");
        Thread.sleep(1000);
        idle(Duration.ofSeconds(1));
        assertNull(params.getStringPref(context, "fcm_token_report"));

        register();
        wrapper.handleMessage("{\"tdcp\":{\"cmd\":[{\"name\":\"setParam\",\"id\":\"321\",\"data\":{\"cmd_retry_count\":\"7\"}}]}}");
        await(() -> !acks(321).isEmpty());
        assertEquals(7, params.getIntPref(context, "cmd_retry_count"));
        // A configuration is no command text, but its parameters are applied.
        wrapper.handleMessage("{\"param\":{\"heartbeat_interval\":\"5000\"}}");
        assertEquals(5000L, params.getLongPref(context, "heartbeat_interval"));

        wrapper.handleFcmNotification("Title", "");
        assertTrue(params.getParamValuesKeepOrder(context, "push_notifications").get(0).contains("\"Title\""));
        assertTrue(called("handleFcmNotification"));

        int reports = posts("/ack").size();
        wrapper.sendFcmTokenToServerIfNew("fcm-1");
        await(() -> "fcm-1".equals(params.getStringPref(context, "fcm_token_report")));
        assertEquals("fcm-1", posts("/ack").get(reports).getJSONObject("tdcp").getJSONObject("cmd")
                .getJSONObject("setOdmParam").getString("fcmId"));
        wrapper.sendFcmTokenToServerIfNew("fcm-1");
        idle(Duration.ofSeconds(1));
        Thread.sleep(200);
        assertEquals(reports + 1, posts("/ack").size());
    }
}
