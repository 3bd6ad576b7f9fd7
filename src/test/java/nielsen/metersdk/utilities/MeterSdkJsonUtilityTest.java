package nielsen.metersdk.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nielsen.metersdk.collector.MeterSdkCollector;

@RunWith(RobolectricTestRunner.class)
public class MeterSdkJsonUtilityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final MeterSdkParams params = MeterSdkParams.getInstance();

    @Before
    public void setUp() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    @Test
    public void heartbeatCarriesTheDeviceValues() throws Exception {
        params.putStringPref(context, "panelist_id", "P-4711");
        params.putStringPref(context, "meter_version", "3.0.0");
        params.putStringPref(context, "businessunit", "iTAM");
        params.putStringPref(context, "gwHealthBadTimestamp", "100");
        params.putStringPref(context, "gwHealthGoodTimestamp", "200");
        params.putStringPref(context, "x-odm-country-code", "US");
        MeterSdkCollector.getInstance(context).removeAllCollectionListeners();
        MeterSdkCollector.getInstance(context).addCollectionListener((jo, isTestMsg, reason) -> jo.put("wrapper", reason));

        JSONObject jo = new JSONObject();
        MeterSdkJsonUtility.getInstance().addJSONHeartbeatElement(jo, context, context.getPackageName(), false, "login");

        assertEquals("login", jo.getString("wrapper"));
        assertEquals("1", jo.getString("x-odm-country-code"));
        JSONObject heartbeat = jo.getJSONObject("heartbeat");
        JSONObject device = heartbeat.getJSONObject("data_object").getJSONObject("device");
        assertEquals("0123456789abcdef", device.getString("hardware_id"));
        assertEquals(Build.MODEL, device.getString("model"));
        assertEquals("Android-OS-" + Build.VERSION.RELEASE, device.getString("os"));
        assertEquals("P-4711", device.getString("panelist_id"));
        assertEquals("3.0.0", device.getString("meter_version"));
        assertEquals("-999", device.getString("device_id"));
        assertEquals("100", heartbeat.getString("gwHealthBadTimestamp"));
        assertEquals("200", heartbeat.getString("gwHealthGoodTimestamp"));
        assertEquals("login", heartbeat.getString("reason"));
        assertEquals("Foreground", heartbeat.getString("sentFrom"));
        assertEquals(0, heartbeat.getJSONObject("vpn").getInt("connected"));
        assertEquals(0, heartbeat.getJSONObject("status_msg").getInt("log_count"));
        assertEquals(0, heartbeat.getJSONObject("runtime_permissions").getInt("phone"));
        assertTrue(heartbeat.has("emulator"));
        assertFalse(heartbeat.has("last_error"));
    }
}
