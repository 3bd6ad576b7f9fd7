package nielsen.metersdk.networkstats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;

import nielsen.metersdk.db.DbAdapter;
import nielsen.metersdk.dualsim.DualSimDetails;
import nielsen.metersdk.utilities.MeterSdkParams;

@RunWith(RobolectricTestRunner.class)
public class DeviceDataTest {
    private static final String HEADER = "idx iface acct_tag_hex uid_tag_int cnt_set rx_bytes rx_packets tx_bytes tx_packets"
            + " rx_tcp_bytes rx_tcp_packets rx_udp_bytes rx_udp_packets rx_other_bytes rx_other_packets"
            + " tx_tcp_bytes tx_tcp_packets tx_udp_bytes tx_udp_packets tx_other_bytes tx_other_packets\n";
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    private static String line(int idx, int uid, long rx, long rxTcp, long rxOther, long tx, long txUdp, long txOther) {
        return idx + " wlan0 0x0 " + uid + " 1 " + rx + " 1 " + tx + " 1 " + rxTcp + " 1 " + (rx - rxTcp - rxOther) + " 1 "
                + rxOther + " 1 " + (tx - txUdp - txOther) + " 1 " + txUdp + " 1 " + txOther + " 1\n";
    }

    @Test
    public void trafficCountsAreRecordedPerAppAsTheGrowthSinceTheLastRead() throws Exception {
        shadowOf(context.getPackageManager()).setNameForUid(10123, "com.example.news");
        File stats = new File(context.getCacheDir(), "stats");
        NetworkStatsFactory factory = new NetworkStatsFactory(context);
        Field file = NetworkStatsFactory.class.getDeclaredField("mStatsXtUid");
        file.setAccessible(true);
        file.set(factory, stats);

        // The first read only keeps the counters.
        Files.writeString(stats.toPath(), HEADER + line(2, 10123, 1000, 800, 100, 400, 300, 50) + line(3, 10999, 10, 5, 5, 0, 0, 0));
        factory.readNetworkStatsDetail();
        assertEquals(0, DbAdapter.getDbAdapter(context).getRows(Collections.emptySet()).length());

        Files.writeString(stats.toPath(), HEADER + line(2, 10123, 1500, 1100, 130, 400, 300, 50) + line(3, 10999, 30, 5, 5, 0, 0, 0));
        factory.readNetworkStatsDetail();
        JSONArray rows = DbAdapter.getDbAdapter(context).getRows(Collections.emptySet()).getJSONArray("factory_adu");
        assertEquals(2, rows.length());
        JSONObject news = rows.getJSONObject(0);
        assertEquals("com.example.news", news.getString("package_name"));
        assertEquals(500, news.getLong("rx_bytes"));
        assertEquals(300, news.getLong("rx_tcp_bytes"));
        assertEquals(30, news.getLong("rx_other_bytes"));
        assertEquals(0, news.getLong("tx_bytes"));
        assertEquals(0, news.getLong("tx_other_bytes"));
        // A uid that no package has is counted as the system's.
        assertEquals("System App", rows.getJSONObject(1).getString("package_name"));
        assertEquals(20, rows.getJSONObject(1).getLong("rx_bytes"));
    }

    @Test
    public void simDetailsAreReadFromTheTelephony() {
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setDeviceId("356938035643809");
        shadowOf(telephony).setSubscriberId("310260000000001");
        shadowOf(telephony).setSimOperatorName("SimCo");
        shadowOf(telephony).setSimOperator("310260");
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(telephony).setIsNetworkRoaming(true);

        DualSimDetails details = new DualSimDetails(context);
        assertEquals("356938035643809", details.getIMEI(0));
        assertEquals("310260000000001", details.getIMSI(0));
        assertEquals(1, details.getSupportedSimCount());
        assertEquals(1, MeterSdkParams.getInstance().getIntPref(context, "sim_supported_count"));
        assertEquals("SimCo", MeterSdkParams.getInstance().getStringPref(context, "network_operator_1"));
        assertEquals(310, details.getNETWORK_OPERATOR_CODE(0)[0]);
        assertEquals(260, details.getNETWORK_OPERATOR_CODE(0)[1]);
        assertEquals("LTE", details.getNetworkTypeFromSlot(0));
        assertTrue(details.isRoaming(0));
        assertTrue(details.isFirstSimActive());
    }
}
