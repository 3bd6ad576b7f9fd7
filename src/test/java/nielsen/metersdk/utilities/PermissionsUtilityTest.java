package nielsen.metersdk.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Helpers.exportDatabase;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionsUtilityTest {
    public static class PermissionCheckReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private final Application context = RuntimeEnvironment.getApplication();
    private final PermissionsUtility permissions = PermissionsUtility.getInstance();

    @Before
    public void setUp() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    @Test
    public void permissionChangesAreRecordedAndNotified() {
        String phone = Manifest.permission.READ_PHONE_STATE;
        assertFalse(permissions.isPermissionGranted(context, phone));
        List<Intent> broadcasts = shadowOf(context).getBroadcastIntents();
        assertEquals("nielsen.metersdk.intent.NOTIFICATION", broadcasts.get(broadcasts.size() - 1).getAction());
        assertFalse(permissions.isPermissionGranted(context, phone));

        shadowOf(context).grantPermissions(phone);
        assertTrue(permissions.isPermissionGranted(context, phone));
        assertTrue(permissions.isPhonePermissionOn(context));
        shadowOf(context).denyPermissions(phone);
        assertFalse(permissions.isPermissionGranted(context, phone));

        try (SQLiteDatabase db = exportDatabase(context);
             Cursor cursor = db.rawQuery("SELECT status FROM permission_status WHERE name = ? ORDER BY id", new String[]{phone})) {
            // Only changes are written; the state before the first check counts as not granted.
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("on", cursor.getString(0));
            cursor.moveToNext();
            assertEquals("off", cursor.getString(0));
        }
    }

    @Test
    public void everyListedPermissionIsReported() {
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertFalse(permissions.areAllPermissionGranted(context));
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(permissions.areAllPermissionGranted(context));

        try (SQLiteDatabase db = exportDatabase(context);
             Cursor cursor = db.rawQuery("SELECT name FROM permission_status WHERE status = 'on' ORDER BY id", null)) {
            assertEquals(3, cursor.getCount());
        }
    }

    @Test
    public void reminderAlarmsAreSetAndCancelled() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        MeterSdkParams.getInstance().putLongPref(context, MeterSdkNames.getInstance().BT_LOCATION_PERMISSIONS_CHECK_INTERVAL, 60000L);
        permissions.setNextAlarmPermissionCheck(context, PermissionCheckReceiver.class);
        permissions.setNextAlarmPermissionNotificationShow(context, PermissionCheckReceiver.class);
        assertEquals(2, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm check = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, check.getType());
        assertEquals(SystemClock.elapsedRealtime() + 60000L, check.getTriggerAtMs());
        assertEquals(PermissionsUtility.PERMISSION_CHECK_ACTION,
                shadowOf(check.operation).getSavedIntent().getAction());

        permissions.cancelAlarmPermissionNotificationShow(context, PermissionCheckReceiver.class);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(PermissionsUtility.PERMISSION_CHECK_ACTION,
                shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent().getAction());
    }
}
