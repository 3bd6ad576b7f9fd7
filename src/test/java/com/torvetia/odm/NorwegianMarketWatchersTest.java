package com.torvetia.odm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torvetia.odm.metersdkapplication.app.NielsenMobileApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicInteger;

import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.PermissionsUtility;

/**
 * The application's Bluetooth and location watchers, which only the Norwegian market gets (the
 * market is the phone's country).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "nb-rNO")
public class NorwegianMarketWatchersTest {

    private final NielsenMobileApp app = (NielsenMobileApp) RuntimeEnvironment.getApplication();
    private final MeterSdkParams params = MeterSdkParams.getInstance();

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long promptAlarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .filter(a -> PermissionsUtility.NOTIFICATION_PERMISSIONS_SHOW_ACTION.equals(shadowOf(a.operation).getSavedIntent().getAction()))
                .count();
    }

    @Test
    public void bluetoothAndLocationChangesReachTheMeterAndTheGatewaysPrompt() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        params.putBoolPref(app, "gateway_is_enabled", true);
        AtomicInteger bluetoothChanges = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                bluetoothChanges.incrementAndGet();
            }
        }, new IntentFilter("nielsen.metersdk.intent.ACTION_BLUETOOTH_STATE_CHANGED"));

        // Bluetooth turned off: the meter is told, and the prompt's alarm is set once until the
        // prompt has been shown.
        Intent off = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
        app.sendBroadcast(off);
        idle();
        assertEquals(1, bluetoothChanges.get());
        assertEquals(1, promptAlarms());
        assertTrue(params.getBoolPref(app, "permission_notification", false));
        app.sendBroadcast(off);
        idle();
        assertEquals(2, bluetoothChanges.get());
        assertEquals(1, promptAlarms());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertEquals(3, bluetoothChanges.get());

        // Location allowed and turned on: the change is kept as the new state that the web app is
        // told of.
        assertFalse(params.getBoolPref(app, "location_app_settings", false));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idle();
        assertTrue(params.getBoolPref(app, "location_app_settings", false));
        assertTrue(params.getBoolPref(app, "location_global_settings", false));
    }
}
