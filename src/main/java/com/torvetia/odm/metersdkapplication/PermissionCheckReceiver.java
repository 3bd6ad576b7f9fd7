package com.torvetia.odm.metersdkapplication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.MeterSdkPreferences;
import nielsen.metersdk.utilities.PermissionsUtility;

/**
 * Checks what the gateway (find-a-meter, market NO) needs from the phone, Bluetooth and location,
 * and shows or clears the BT_OFF and LOCATION_OFF notifications.
 * <ul>
 * <li>com.torvetia.PERMISSION_CHECK_ACTION (sent when the meter service starts and when the web
 * app's configuration was applied, then by its own alarm): checks, and sets the next check alarm
 * while the gateway is enabled.</li>
 * <li>com.torvetia.NOTIFICATION_PERMISSIONS_SHOW_ACTION (alarm set when Bluetooth was turned off):
 * checks, and clears the pref permission_notification so that the next change is reported
 * again.</li>
 * </ul>
 * Needs a manifest entry with both actions.
 */
public class PermissionCheckReceiver extends BroadcastReceiver {

    private static final String TAG = "NMS:PermissionCheckReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        FDL.d(TAG, "onReceive - action: " + action);
        final PermissionsUtility permissionsUtility = PermissionsUtility.getInstance();
        if (PermissionsUtility.PERMISSION_CHECK_ACTION.equals(action)) {
            if (checkPermissions(context)) {
                permissionsUtility.setNextAlarmPermissionCheck(context, PermissionCheckReceiver.class);
            }
        } else if (PermissionsUtility.NOTIFICATION_PERMISSIONS_SHOW_ACTION.equals(action)) {
            MeterSdkParams.getInstance().putBoolPref(context, "permission_notification", false);
            checkPermissions(context);
        }
    }

    /**
     * Shows the notification of each missing setting and clears the others, only while the
     * gateway is enabled in market NO. Returns whether it checked.
     */
    private boolean checkPermissions(final Context context) {
        final MeterSdkParams params = MeterSdkParams.getInstance();
        if (!params.getBoolPref(context, "gateway_is_enabled", false)
                || !"NO".equals(MeterSdkPreferences.getString(context, "user_selected_market", ""))) {
            return false;
        }
        final PermissionsUtility permissionsUtility = PermissionsUtility.getInstance();
        final Notificator notificator = Notificator.getInstance(context.getApplicationContext());

        if (permissionsUtility.isBluetoothEnabled(context) && permissionsUtility.isBluetoothAppGranted(context)) {
            notificator.dismissPermissionNotification(Notificator.NotificationType.BT_OFF);
        } else {
            notificator.showPermissionNotification(Notificator.NotificationType.BT_OFF);
        }

        if (permissionsUtility.isLocationServiceEnabled(context)
                && permissionsUtility.isLocationFullPermissionGranted(context)) {
            notificator.dismissPermissionNotification(Notificator.NotificationType.LOCATION_OFF);
        } else {
            notificator.showPermissionNotification(Notificator.NotificationType.LOCATION_OFF);
        }
        return true;
    }
}
