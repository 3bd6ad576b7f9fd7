package com.torvetia.meter.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import nielsen.metersdk.fdl.FDL;

/**
 * Hears the device's Bluetooth and location switches and asks the meter wrapper to update the
 * status, which depends on them.
 */
public class DeviceLevelStateBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "NMS:DeviceLevelStateBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        FDL.d(TAG, "onReceive: " + intent.getAction());
        Intent update = new Intent("com.torvetia.intent.ACTION_UPDATE_STATUS");
        update.setPackage(context.getPackageName());
        context.sendBroadcast(update);
    }
}
