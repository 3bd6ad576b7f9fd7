package nielsen.metersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Helpers.logText;
import static testsupport.Helpers.until;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.listeners.GatewayReceiver;
import nielsen.metersdk.listeners.WiFiReceiver;
import nielsen.metersdk.utilities.MeterSdkParams;

@RunWith(RobolectricTestRunner.class)
public class SystemListenersTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final MeterSdkParams params = MeterSdkParams.getInstance();

    @Before
    public void setUp() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        MeterSdk.startMeterSdkService(context);
    }

    @After
    public void tearDown() {
        MeterSdk.stopMeterSdkService(context);
        FDL.stopFDL();
    }

    private List<String> broadcasts() {
        return shadowOf(context).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
    }

    @Test
    public void systemEventsReachTheirHandlers() throws Exception {
        List<Class<?>> receivers = shadowOf(context).getRegisteredReceivers().stream()
                .map(wrapper -> wrapper.getBroadcastReceiver().getClass()).collect(Collectors.toList());
        assertTrue(receivers.contains(WiFiReceiver.class));
        assertTrue(receivers.contains(GatewayReceiver.class));

        // The gateway's health, for the heartbeat.
        context.sendBroadcast(new Intent("com.torvetia.mqttsn.health").putExtra("com.torvetia.mqttsn.healthstatus", "BKCONNECT"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("BKCONNECT", params.getStringPref(context, "gwHealthStatus"));
        assertNotNull(params.getStringPref(context, "gwHealthGoodTimestamp"));
        assertNull(params.getStringPref(context, "gwHealthBadTimestamp"));
        context.sendBroadcast(new Intent("com.torvetia.mqttsn.health").putExtra("com.torvetia.mqttsn.healthstatus", "BKDISCONNECT"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(params.getStringPref(context, "gwHealthBadTimestamp"));

        // A roaming change becomes the SDK's broadcast.
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.DATA_ROAMING, 1);
        context.getContentResolver().notifyChange(Settings.Secure.getUriFor(Settings.Secure.DATA_ROAMING), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broadcasts().contains("nielsen.metersdk.intent.DATA_ROAMING_ENABLED"));

        // A change of the usage access checks the permission notification again.
        assertFalse(broadcasts().contains("nielsen.metersdk.intent.NOTIFICATION"));
        context.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broadcasts().contains("nielsen.metersdk.intent.NOTIFICATION"));

        // The permission notification is visible while the notification manager shows it.
        assertFalse(MeterSdk.isNotificationVisible());
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.notify(1003, new Notification());
        assertTrue(MeterSdk.isNotificationVisible());

        // A Wi-Fi change goes into the diagnostic log; the two waits share ten seconds.
        File file = new File(context.getFilesDir(), FDL.FDL_FILE_NAME);
        long end = System.currentTimeMillis() + 10000;
        until(() -> file.length() > 0);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true,
                NetworkInfo.State.CONNECTED);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        shadowOf(Looper.getMainLooper()).idle();
        until(() -> logText(context).contains("<NMS:WiFiReceiver>\tWi-Fi CONNECTED"), end - System.currentTimeMillis(),
                () -> Thread.sleep(20), () -> "timed out");

        // Stopped, the listeners hear nothing more.
        MeterSdk.stopMeterSdkService(context);
        assertFalse(MeterSdk.isNotificationVisible());
        context.sendBroadcast(new Intent("com.torvetia.mqttsn.health").putExtra("com.torvetia.mqttsn.healthstatus", "STOPPED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("BKDISCONNECT", params.getStringPref(context, "gwHealthStatus"));
    }
}
