/*
 * Posts a wear-reminder notification when an alarm broadcast arrives, then re-arms the same alarm
 * one week later so each weekly slot keeps repeating. WearReminderUtil.scheduleNotification builds
 * the broadcast with these extras, and this receiver copies them into the tap intent for
 * WebViewActivity. The "wear_reminder_status" preference gates both the notification and the
 * rescheduling.
 */
package com.torvetia.odm.companion.util.wear_reminder

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.torvetia.odm.R
import com.torvetia.odm.companion.data.local.sharedpref.SharedPref
import com.torvetia.odm.companion.ui.web.WebViewActivity

import nielsen.metersdk.fdl.FDL

/**
 * Extra keys and the channel id are shared with WearReminderUtil, which also uses channelID as the
 * notification title.
 */
const val titleExtra = "titleExtra"
const val messageExtra = "messageExtra"
const val channelID = "Wear Reminders"
const val notificationID = "notificationId"
const val reminderTime = "time"

class WearReminderBroadcast : BroadcastReceiver() {

    companion object {
        private const val TAG = "WearReminderBroadcast"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Defaults to enabled when the preference was never written; when false, nothing is shown
        // and this slot's chain of weekly alarms ends here.
        val reminder = SharedPref.read("wear_reminder_status", true)
        val notificationId = intent.getIntExtra(notificationID, 11111)
        val title = intent.getStringExtra(titleExtra)
        val message = intent.getStringExtra(messageExtra)
        val time = intent.getLongExtra(reminderTime, 0)
        if (reminder) {
            val resultIntent = Intent(context, WebViewActivity::class.java)
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            resultIntent.putExtra(notificationID, notificationId)
            resultIntent.putExtra(titleExtra, title)
            resultIntent.putExtra(messageExtra, message)
            resultIntent.putExtra(reminderTime, time)
            // Using notificationId as the request code keeps one tap intent per reminder slot, and
            // FLAG_UPDATE_CURRENT replaces its extras on each firing.
            val pendingIntent = PendingIntent.getActivity(
                context,
                notificationId,
                resultIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val notification = NotificationCompat.Builder(context, channelID)
                .setSmallIcon(R.drawable.app_icon_nmp)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .build()
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(notificationId, notification)
            // Seven days are added to the time this alarm was scheduled for, not to the current
            // time, so a Monday 08:00 slot re-arms for the next Monday 08:00 even if delivery was
            // late.
            WearReminderUtil.scheduleNotification(
                context,
                message!!,
                time + AlarmManager.INTERVAL_DAY * 7,
                notificationId
            )
        }
        FDL.d(
            TAG,
            "Reminder Status: $reminder, $title, $message, Time: $time"
        )
    }
}
