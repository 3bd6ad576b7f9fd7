package nielsen.metersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Helpers.registerForUploads;
import static testsupport.Helpers.until;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import nielsen.metersdk.collector.MeterSdkCollector;
import nielsen.metersdk.db.DbAdapter;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.models.EventMeterState;
import nielsen.metersdk.networkops.EventLogResponseVisitorBuilder;
import nielsen.metersdk.utilities.EventLogRequestListener;
import nielsen.metersdk.utilities.MeterSdkParams;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class CollectionTest {
    private static final String PACKAGE = "com.torvetia.companionapp";
    private final Application context = RuntimeEnvironment.getApplication();
    private final MeterSdkParams params = MeterSdkParams.getInstance();

    @Before
    public void setUp() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        PackageInfo news = new PackageInfo();
        news.packageName = "com.example.news";
        news.versionName = "2.1";
        news.firstInstallTime = 1000L;
        news.lastUpdateTime = 2000L;
        shadowOf(context.getPackageManager()).installPackage(news);
    }

    @After
    public void tearDown() {
        MeterSdk.stopCollection(context, EventMeterState.METER_STOP_REASON.METER_OFF);
        MeterSdk.stopLogUploads(context);
        MeterSdk.stopMeterSdkService(context);
        FDL.stopFDL();
    }

    private JSONArray rows(String table) {
        try {
            JSONArray rows = DbAdapter.getDbAdapter(context).getRows(Collections.emptySet()).optJSONArray(table);
            return rows == null ? new JSONArray() : rows;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private List<String> column(String table, String column) {
        List<String> values = new ArrayList<>();
        JSONArray rows = rows(table);
        for (int i = 0; i < rows.length(); i++) {
            values.add(rows.optJSONObject(i).optString(column, null));
        }
        return values;
    }

    private void battery(int plugged, int level, int status) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", plugged)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra("scale", 50).putExtra(BatteryManager.EXTRA_STATUS, status));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject findApp(String table, String packageName) {
        JSONArray base = rows("app_info_base");
        JSONArray owners = rows(table);
        for (int i = 0; i < base.length(); i++) {
            JSONObject app = base.optJSONObject(i);
            if (packageName.equals(app.optString("package_name"))) {
                for (int j = 0; j < owners.length(); j++) {
                    if (owners.optJSONObject(j).optLong("app_info_base_id") == app.optLong("id")) {
                        return app;
                    }
                }
            }
        }
        return null;
    }

    @Test
    public void batteryIsRecordedWhileTheCollectionRuns() throws Exception {
        MeterSdk.startCollection(context, PACKAGE);
        battery(BatteryManager.BATTERY_PLUGGED_AC, 45, BatteryManager.BATTERY_STATUS_CHARGING);
        battery(BatteryManager.BATTERY_PLUGGED_AC, 50, BatteryManager.BATTERY_STATUS_FULL);
        until(() -> column("battery", "event_type").containsAll(List.of("Charger in", "charging", "fullyCharged")));
        battery(0, 4, BatteryManager.BATTERY_STATUS_DISCHARGING);
        context.sendBroadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_CAR));
        shadowOf(Looper.getMainLooper()).idle();
        until(() -> column("battery", "event_type").containsAll(List.of("Charger out", "critical", "docked")));
        JSONArray battery = rows("battery");
        assertEquals(6, battery.length());
        assertEquals(90, battery.getJSONObject(column("battery", "event_type").indexOf("Charger in")).getInt("level"));

        // Each reason stops the meters and is recorded; a stopped meter records nothing more.
        MeterSdk.stopCollection(context, EventMeterState.METER_STOP_REASON.METER_OFF);
        for (EventMeterState.METER_STOP_REASON reason : EventMeterState.METER_STOP_REASON.values()) {
            MeterSdk.startCollection(context, PACKAGE);
            battery(BatteryManager.BATTERY_PLUGGED_USB, 30, BatteryManager.BATTERY_STATUS_CHARGING);
            MeterSdk.stopCollection(context, reason);
            Thread.sleep(100);
            int count = rows("battery").length();
            battery(0, 20, BatteryManager.BATTERY_STATUS_DISCHARGING);
            Thread.sleep(100);
            assertEquals(count, rows("battery").length());
        }
        assertEquals(List.of("start", "stop", "start", "stop", "start", "stop", "start", "stop"), column("events", "event"));
        assertEquals(Arrays.asList(null, "METER_OFF", null, "METER_OFF", null, "UNREG", null, "EULA"),
                column("events", "stop_reason"));
    }

    @Test
    public void auditRecordsTheAppsAndTheirChanges() throws Exception {
        MeterSdk.startCollection(context, PACKAGE);
        until(() -> findApp("app_audit", "com.example.news") != null);
        JSONObject news = findApp("app_audit", "com.example.news");
        assertEquals("2.1", news.getString("version"));
        assertEquals(1, rows("installed_app_audit").length());
        assertTrue(column("app_audit", "install_time").contains(nielsen.metersdk.utilities.TimeUtils.getInstance().formatTime(1000L)));

        PackageInfo weather = new PackageInfo();
        weather.packageName = "com.example.weather";
        weather.versionName = "7";
        shadowOf(context.getPackageManager()).installPackage(weather);
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.weather")));
        shadowOf(Looper.getMainLooper()).idle();
        until(() -> findApp("app_audit", "com.example.weather") != null);
        assertEquals(2, rows("installed_app_audit").length());
    }

    private void fire(int requestCode) throws Exception {
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) {
                alarm.operation.send();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no alarm " + requestCode);
    }

    private boolean scheduled(int requestCode) {
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        return shadowOf(alarmManager).getScheduledAlarms().stream()
                .anyMatch(alarm -> shadowOf(alarm.operation).getRequestCode() == requestCode);
    }

    @Test
    public void collectionScheduleRecordsTheAppsAndTheDevice() throws Exception {
        MeterSdk.startCollection(context, PACKAGE);
        fire(9001);
        until(() -> findApp("app_status", "com.example.news") != null && rows("device_details").length() > 0);
        assertEquals("initial", rows("app_status").getJSONObject(0).getString("status"));
        assertTrue(column("app_info", "update_time").contains("2000"));
        assertEquals("0123456789abcdef", rows("device_details").getJSONObject(0).optString("hardware_id"));
        int apps = rows("app_status").length();

        // Within the interval a second run records nothing again; the first snapshot is made once.
        fire(9001);
        Thread.sleep(300);
        assertEquals(apps, rows("app_status").length());
        // The server's interval for a meter takes effect through dynamicIntervalSp.
        params.putLongPref(context, "app_od_meter_interval", 1L);
        MeterSdk.dynamicIntervalSp(context);
        Thread.sleep(5);
        fire(9001);
        until(() -> rows("app_status").length() == 2 * apps);
        MeterSdk.stopCollection(context, EventMeterState.METER_STOP_REASON.EULA);
        assertFalse(scheduled(9001));
    }

    @Test
    public void recordedEventsArePostedOnScheduleAndOnRequest() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        try {
            registerForUploads(context, server.url("/log").toString());
            server.enqueue(new MockResponse().setResponseCode(200));
            server.enqueue(new MockResponse().setResponseCode(200));

            MeterSdk.startCollection(context, PACKAGE);
            MeterSdk.startLogUploads(context, PACKAGE, "test");
            fire(9002);
            RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
            ByteArrayOutputStream json = new ByteArrayOutputStream();
            new GZIPInputStream(request.getBody().inputStream()).transferTo(json);
            JSONObject posted = new JSONObject(json.toString("UTF-8"));
            assertNotNull(posted.getJSONObject("device"));
            assertEquals("start", posted.getJSONObject("data").getJSONArray("events").getJSONObject(0).getString("event"));
            // The posted rows leave the database, and the file is removed once the server has it.
            assertEquals(0, rows("events").length());
            File chimera = new File(context.getFilesDir(), "Chimera");
            until(() -> chimera.list().length == 0);

            // The app asks for a posting.
            MeterSdk.stopCollection(context, EventMeterState.METER_STOP_REASON.UNREG);
            MeterSdkCollector.getInstance(context).postDatatoServer(1,
                    new EventLogRequestListener(context, PACKAGE, new EventLogResponseVisitorBuilder()), PACKAGE, false);
            request = server.takeRequest(10, TimeUnit.SECONDS);
            assertNotNull(request);
            assertEquals("token-1", request.getHeader("x-odm-authorization-token"));

            MeterSdk.stopLogUploads(context);
            assertFalse(scheduled(9002));
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void testScreenWritesTheEventsWithoutTakingThem() throws Exception {
        MeterSdk.startCollection(context, PACKAGE);
        MeterSdkTest.generateJSON(context);
        String[] written = new File(context.getFilesDir(), "Testing").list();
        assertEquals(1, written.length);
        assertTrue(written[0].endsWith(".json"));
        assertEquals(1, rows("events").length());
    }

    @Test
    public void heartbeatAndParamsCarryTheCurrentValues() throws Exception {
        params.putStringPref(context, "gwHealthStatus", "BKCONNECT");
        params.putStringPref(context, "panelist_id", "p-77");
        JSONObject heartbeat = MeterSdk.getHeartbeat(context, PACKAGE, true);
        assertEquals("BKCONNECT", heartbeat.getJSONObject("heartbeat").optString("gwHealthStatus"));
        JSONObject ack = new JSONObject();
        MeterSdkCollector.getInstance(context).appendParams(ack);
        assertTrue(ack.getJSONArray("params").toString().contains("\"value\":\"p-77\""));
    }
}
