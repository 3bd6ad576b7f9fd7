/*
 * Schedules the certificate-renewal broadcast three months ahead through AlarmManager, using a
 * PendingIntent keyed by the caller's alarm id.
 */
package com.torvetia.odm.companion.util.gateway

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import java.util.Calendar

object RenewGatewayCertificateAlarmUtil {

    private const val TAG = "RenewGatewayCertificateBroadcast"

    /**
     * Request code for the renewal PendingIntent. Reusing it with FLAG_UPDATE_CURRENT makes a new
     * schedule replace the pending alarm instead of adding a second one.
     */
    const val ALARM_ID = 89974

    private fun scheduleNotification(context: Context, time: Long, alarmId: Int) {
        val intent = Intent(context, RenewGatewayCertificateBroadcast::class.java)
        intent.putExtra("Time", time)
        val pendingIntent = PendingIntent.getBroadcast(
            context, alarmId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        Log.d(TAG, "Alarm Scheduled")
        // On every API level the alarm is set with setAndAllowWhileIdle and RTC_WAKEUP, which
        // gives an inexact wall-clock alarm that can still fire while the device is idle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (alarmManager.canScheduleExactAlarms()) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent)
            } else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent)
            }
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent)
        }
    }

    fun addAlarm(context: Context, alarmId: Int) {
        // Next renewal three months from now
        val alarmTime = Calendar.getInstance()
        alarmTime.timeInMillis = System.currentTimeMillis()
        // Calendar.add moves the month forward and clamps the day when the target month is
        // shorter; the time of day is kept.
        alarmTime.add(Calendar.MONTH, 3)
        scheduleNotification(
            context = context,
            time = alarmTime.timeInMillis,
            alarmId = alarmId
        )
    }
}
