package com.torvetia.odm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.torvetia.odm.companion.util.crypto.AuthorityUtil;
import com.torvetia.odm.metersdkapplication.MainForegroundService;
import com.torvetia.odm.metersdkapplication.PeriodicHeartBeatReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import testsupport.Helpers;

/**
 * The meter's foreground service, as the app starts it.
 */
public class ForegroundServiceTest extends AppTestBase {

    private List<String> broadcastActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void theLoadingLevelsRunInOrderAndEndWithTheService() throws Exception {
        assertTrue(MainForegroundService.initialized);
        assertTrue(params.getBoolPref(app, "main_foreground_service_initialized", false));
        List<String> actions = broadcastActions();
        assertTrue(actions.contains("com.torvetia.intent.PRE_LOGIN_LOADING_LEVEL_INITIALIZED"));
        assertFalse(actions.contains("com.torvetia.intent.POST_EULA_LOADING_LEVEL"));
        register();
        actions = broadcastActions();
        int postLogin = actions.indexOf("com.torvetia.intent.POST_LOGIN_LOADING_LEVEL");
        assertTrue(postLogin > actions.indexOf("com.torvetia.intent.PRE_LOGIN_LOADING_LEVEL_INITIALIZED"));
        assertTrue(actions.indexOf("com.torvetia.intent.POST_EULA_LOADING_LEVEL") > postLogin);
        service.destroy();
        assertFalse(MainForegroundService.initialized);
        assertFalse(params.getBoolPref(app, "main_foreground_service_initialized", true));
        service = service.create();
    }

    @Test
    public void thePersistentNotificationShowsTheStatus() {
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(200500, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.channel_id_new), notification.getChannelId());
        assertEquals(app.getString(R.string.inactive_notification1), String.valueOf(shadowOf(notification).getContentTitle()));
    }

    @Test
    public void theHeartbeatAlarmSendsAHeartbeat() throws Exception {
        register();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        PendingIntent alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = scheduled.operation == null ? null : shadowOf(scheduled.operation).getSavedIntent();
            if (intent != null && intent.getComponent() != null
                    && PeriodicHeartBeatReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                alarm = scheduled.operation;
            }
        }
        assertNotNull(alarm);
        int before = server.received("/heartbeat").size();
        alarm.send();
        await(() -> server.received("/heartbeat").size() > before);
        String last = server.received("/heartbeat").get(server.received("/heartbeat").size() - 1);
        assertTrue(last, last.contains("periodic"));
    }

    @Test
    public void anInstalledOrRemovedPackageIsProcessed() throws Exception {
        register();
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.news")));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.old")));
        idle(java.time.Duration.ofSeconds(1));
        await(() -> Helpers.logText(app).contains("PACKAGE_REMOVED package: com.example.old"));
        assertTrue(Helpers.logText(app).contains("NMS:PostLoginPackageProcessor"));
        assertTrue(Helpers.logText(app).contains("PACKAGE_ADDED package: com.example.news"));
    }

    @Test
    public void aUaidBroadcastIsStoredOnlyWhenItsHashIsRight() throws Exception {
        String uaid = "abc123";
        String good = AuthorityUtil.Companion.generateHashForENVLookUp("SHA-256", uaid, "com.example.news");
        app.sendBroadcast(uaidIntent(uaid, "bad" + good));
        app.sendBroadcast(uaidIntent(uaid, good));
        idle(java.time.Duration.ofSeconds(1));
        List<String> urls = new ArrayList<>();
        try (SQLiteDatabase db = Helpers.exportDatabase(app);
             Cursor cursor = db.rawQuery("SELECT requested_uri FROM emm_browser", null)) {
            while (cursor.moveToNext()) {
                urls.add(cursor.getString(0));
            }
        }
        assertEquals(List.of("https://abc123.broadcastintent.imrworldwide.com"), urls);
    }

    private static Intent uaidIntent(String uaid, String hash) {
        return new Intent("com.torvetia.app.sdk.action.UAID_GENERATED").putExtra("com.torvetia.app.sdk.UAID", uaid)
                .putExtra("com.torvetia.app.sdk.SRC_PACKAGE", "com.example.news").putExtra("com.torvetia.app.sdk.HASHED_KEY", hash);
    }
}
