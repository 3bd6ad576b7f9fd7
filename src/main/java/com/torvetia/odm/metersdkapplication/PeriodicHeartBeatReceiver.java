package com.torvetia.odm.metersdkapplication;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.torvetia.meter.ITAMHeartbeatUtil;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.MeterSdkParams;

/**
 * The heartbeat alarm: MainForegroundService sets it on start; when it fires, the meter SDK is
 * asked for a heartbeat (the "heartbeat" broadcast) and the next alarm is set, one
 * heartbeat_interval (ms, from the server's configuration) later.
 */
public class PeriodicHeartBeatReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "NMS:PeriodicHeartBeatReceiver";
    /** Used until the configuration gives an interval: six hours, as the default configuration. */
    private static final long DEFAULT_INTERVAL = 6 * 60 * 60 * 1000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        FDL.d(LOG_TAG, "onReceive");
        context.sendBroadcast(new Intent("heartbeat").putExtra("reason", ITAMHeartbeatUtil.EMMHeartbeatReason.PERIODIC.toString()).setPackage(context.getPackageName()));
        setNextHeartbeatAlarm(context);
    }

    public static void setNextHeartbeatAlarm(Context context) {
        long interval = MeterSdkParams.getInstance().getLongPref(context, "heartbeat_interval");
        if (interval <= 0) {
            interval = DEFAULT_INTERVAL;
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, PeriodicHeartBeatReceiver.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, pendingIntent);
        FDL.d(LOG_TAG, "setNextHeartbeatAlarm - in ms: " + interval);
    }
}
