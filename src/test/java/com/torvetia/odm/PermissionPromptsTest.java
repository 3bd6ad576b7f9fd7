package com.torvetia.odm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.torvetia.odm.metersdkapplication.Notificator;
import com.torvetia.odm.metersdkapplication.app.NielsenMobileApp;

import org.junit.Test;

import java.util.List;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import nielsen.metersdk.utilities.MeterSdkPreferences;
import nielsen.metersdk.utilities.PermissionsUtility;

/**
 * The permission prompts: the gateway's permission check, the screen and usage-access watchers
 * of the application, and the requests that the screens' MeterSdkActivityReceiver makes.
 */
public class PermissionPromptsTest extends AppTestBase {

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    private String title(int id) {
        return shadowOf(notifications()).getNotification(id) == null ? null
                : String.valueOf(shadowOf(shadowOf(notifications()).getNotification(id)).getContentTitle());
    }

    /** Fires the alarm of the permission check. */
    private void fireCheckAlarm() throws Exception {
        shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .filter(a -> PermissionsUtility.PERMISSION_CHECK_ACTION.equals(shadowOf(a.operation).getSavedIntent().getAction()))
                .findFirst().get().operation.send();
        idle(java.time.Duration.ofMillis(500));
    }

    @Test
    public void theGatewaysCheckPostsBluetoothAndLocationOffAndItsAlarmClearsThem() throws Exception {
        // A registered meter: no prompt of a higher rank holds the notifications back.
        register();
        params.putBoolPref(app, "gateway_is_enabled", true);
        MeterSdkPreferences.putString(app, "user_selected_market", "NO");
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // The meter service asked for the check when it started; it is delivered again now that
        // the gateway is on.
        Intent check = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> PermissionsUtility.PERMISSION_CHECK_ACTION.equals(i.getAction())).findFirst().get();
        app.sendBroadcast(check);
        idle(java.time.Duration.ofMillis(500));
        assertNotNull(shadowOf(notifications()).getNotification(Notificator.LOCATION_OFF_NOTIFICATION_ID));
        assertNull(shadowOf(notifications()).getNotification(Notificator.BT_OFF_NOTIFICATION_ID));

        // The check goes on by its alarm while the gateway is on.
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        fireCheckAlarm();
        assertNull(shadowOf(notifications()).getNotification(Notificator.LOCATION_OFF_NOTIFICATION_ID));
        assertNotNull(shadowOf(notifications()).getNotification(Notificator.BT_OFF_NOTIFICATION_ID));

        // Bluetooth back on and location off: the dismissed Bluetooth prompt holds back no other.
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        fireCheckAlarm();
        assertNull(shadowOf(notifications()).getNotification(Notificator.BT_OFF_NOTIFICATION_ID));
        assertNotNull(shadowOf(notifications()).getNotification(Notificator.LOCATION_OFF_NOTIFICATION_ID));
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        fireCheckAlarm();
        assertNull(shadowOf(notifications()).getNotification(Notificator.LOCATION_OFF_NOTIFICATION_ID));
    }

    @Test
    public void theApplicationWatchesUsageAccessAndTheScreen() throws Exception {
        Activity main = register();
        // The server has the usage check on, and the phone has the usage-access settings.
        usageAccessSettings();
        params.putBoolPref(app, "app_usage_accepted_at_initial_setup", false);
        // Usage access turned on in the settings is noted for the onboarding.
        usageAccess(AppOpsManager.MODE_ALLOWED);
        idle(java.time.Duration.ofMillis(500));
        assertTrue(params.getBoolPref(app, "app_usage_accepted_at_initial_setup", false));
        // Turned off again, the user is told: by the usage reminder, or by the meter's status
        // that then needs an action, whichever comes last.
        usageAccess(AppOpsManager.MODE_IGNORED);
        await(() -> List.of(app.getString(R.string.usage_access_notification_text1), app.getString(R.string.contact_notification1))
                .contains(title(200500)));

        // The screen going off leaves no screen in the foreground; going on resets the upgrade
        // retries before the upgrade check.
        assertTrue(NielsenMobileApp.getInstance().isForeground(main.getClass()));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(java.time.Duration.ofMillis(200));
        assertFalse(NielsenMobileApp.getInstance().isAnyForeground());
        params.putIntPref(app, "retry_count", 4, Integer.MIN_VALUE, Integer.MAX_VALUE);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        await(() -> params.getIntPref(app, "retry_count") == 0);
    }

    @Test
    public void theScreensAskForLocationBluetoothNotificationsAndTheBatteryExemption() throws Exception {
        Activity main = register();
        // The screens before it have gone; the one on screen takes the requests.
        for (ActivityController<? extends Activity> earlier : activities) {
            if (earlier.get() != main && !earlier.get().isDestroyed()) {
                earlier.pause().stop().destroy();
            }
        }
        ShadowActivity screen = shadowOf(main);
        app.sendBroadcast(new Intent("com.torvetia.intent.REQUEST_LOCATION_PERMISSION"));
        idle(java.time.Duration.ofMillis(200));
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                screen.getLastRequestedPermission().requestedPermissions);
        // Background location is asked for on its own once the foreground is allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        app.sendBroadcast(new Intent("com.torvetia.intent.REQUEST_LOCATION_PERMISSION"));
        idle(java.time.Duration.ofMillis(200));
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, screen.getLastRequestedPermission().requestedPermissions);
        // Refused, the foreground location is not asked for again: the app's settings open.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        app.sendBroadcast(new Intent("com.torvetia.intent.REQUEST_LOCATION_PERMISSION"));
        idle(java.time.Duration.ofMillis(200));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, screen.getNextStartedActivity().getAction());

        app.sendBroadcast(new Intent("com.torvetia.intent.REQUEST_BLUETOOTH_PERMISSION"));
        idle(java.time.Duration.ofMillis(200));
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                screen.getLastRequestedPermission().requestedPermissions);
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app.sendBroadcast(new Intent("com.torvetia.intent.REQUEST_POST_NOTIFICATION_PERMISSION"));
        idle(java.time.Duration.ofMillis(200));
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, screen.getLastRequestedPermission().requestedPermissions);

        app.sendBroadcast(new Intent("com.torvetia.intent.IGNORE_BATTERY_OPTIMIZATION_PERMISSION"));
        idle(java.time.Duration.ofMillis(200));
        ShadowActivity.IntentForResult exemption = screen.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, exemption.intent.getAction());
        assertEquals("package:" + app.getPackageName(), exemption.intent.getDataString());
        assertTrue(params.getBoolPref(app, "onBoardingIgnoreBatteryOpt", false));
    }
}
