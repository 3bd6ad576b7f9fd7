/*
 * Schedules a one-shot alarm about an hour ahead that broadcasts back to this receiver, and runs
 * the AppUpgrade migration on every broadcast it receives. scheduleWakeUpCall lives in the
 * companion, so it needs no instance. Each call sets one alarm, and a repeat needs another call.
 */
package com.torvetia.odm.companion.util.gateway

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import java.util.Calendar

class BootStarter : BroadcastReceiver() {

    companion object {
        private const val TAG = "BootStarter"
        /**
         * Because the request code is fixed, every call builds a matching PendingIntent, and
         * FLAG_CANCEL_CURRENT cancels the one from an earlier call.
         */
        private const val REQUEST_CODE = 12465
        const val WAKE_UP_CALL = "wake_up_call"

        fun scheduleWakeUpCall(context: Context) {
            val currentTime: Calendar = Calendar.getInstance()
            // INTERVAL_HOUR is 3,600,000 ms, so the trigger time is now plus 3,600,000.
            val delay = AlarmManager.INTERVAL_HOUR

            val intent = Intent(context, BootStarter::class.java)
            intent.putExtra(WAKE_UP_CALL, true)
            // An explicit package plus FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach this
            // app even while it is stopped.
            intent.setPackage(context.packageName)
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)

            val flags = PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            val pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, flags)
            val alarmMgr: AlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // RTC_WAKEUP counts wall-clock time and wakes the device. setAndAllowWhileIdle may
            // fire during idle, but not at an exact time.
            alarmMgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, currentTime.timeInMillis + delay, pendingIntent)

            Log.d(TAG, "Wake Up Call Scheduled: " + delay)
        }
    }

    /**
     * Intents with or without the WAKE_UP_CALL extra run the same migration.
     */
    override fun onReceive(context: Context, intent: Intent) {
        Log.v(TAG + ".onReceive", "intent - " + intent.flags)
        AppUpgrade(context).doAppUpgradeMigration { msg -> Log.d(TAG, "Migration: " + msg) }
    }
}
