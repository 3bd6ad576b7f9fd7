/*
 * Turns stored wear reminders into weekly alarms, one per enabled weekday, each with its own
 * request code built from the reminder id and the weekday index. setWearReminders drives the flow:
 * it cancels all seven slots of a reminder and then, if reminders are enabled, calls
 * setSingleReminder. That method picks the enabled days, and addAlarm computes the next fire time
 * for each one. scheduleNotification registers the broadcast that WearReminderBroadcast handles,
 * and the receiver calls it again to repeat the slot a week later. cancelReminder relies on the
 * same id scheme to find the alarms it removes.
 */
package com.torvetia.odm.companion.util.wear_reminder

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import com.torvetia.odm.companion.data.local.sharedpref.SharedPref
import com.torvetia.odm.companion.model.jsbridgemodel.wearreminder.crud.add.Days
import com.torvetia.odm.companion.model.state.WearReminders
import com.torvetia.odm.companion.util.CommonMethods

import java.util.Calendar
import java.util.Date

import nielsen.metersdk.fdl.FDL

object WearReminderUtil {

    const val TAG = "WearReminderUtil"

    /**
     * schedule notification for reminder
     */
    fun scheduleNotification(
        context: Context,
        reminderName: String,
        time: Long,
        reminderID: Int
    ) {
        createNotificationChannel(context)
        val intent = Intent(context, WearReminderBroadcast::class.java)
        // The channel id doubles as the notification title that the receiver shows.
        intent.putExtra(titleExtra, channelID)
        intent.putExtra(messageExtra, reminderName)
        intent.putExtra(reminderTime, time)
        intent.putExtra(notificationID, reminderID)
        // A PendingIntent with the same request code and target replaces the earlier alarm, so
        // rescheduling a slot does not stack a second alarm.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            reminderID,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Exact timing is used only on Android 12 and later, and only when exact alarms are
        // permitted. Otherwise the system may deliver the alarm later, though it still wakes the
        // device while idle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (alarmManager.canScheduleExactAlarms())
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    time,
                    pendingIntent
                )
            else
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    time,
                    pendingIntent
                )

        } else
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                time,
                pendingIntent
            )
        FDL.d(
            TAG,
            "Schedule Wear Reminder Name: $reminderName ID: $reminderID Time: $time"
        )

    }

    /**
     * cancel the reminder for all seven days of the week
     */
    fun cancelReminder(context: Context, days: Days, reminderID: Long) {
        val newday = arrayOf(
            days.sunday,
            days.monday,
            days.tuesday,
            days.wednesday,
            days.thursday,
            days.friday,
            days.saturday
        )
        // All seven slot ids are cancelled whatever the day flags say, so days turned off since
        // the last schedule are cleared too; for example, id 42 yields slot ids 420 through 426.
        newday.forEachIndexed { index, _ ->
            cancelAlarm(context, ("$reminderID$index").toInt())
        }
    }

    /**
     * This PendingIntent matches the scheduled one because intent matching ignores extras and
     * compares only the target class and request code.
     */
    private fun cancelAlarm(context: Context, reminderID: Int) {
        FDL.d(TAG, "Cancel Reminder ID: $reminderID")
        val intent = Intent(context, WearReminderBroadcast::class.java)
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            reminderID,
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent)

    }

    private fun createNotificationChannel(context: Context) {
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel(channelID, channelID, importance).apply {
            description = "Wear Reminders channel is created for local reminders"
        }
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * create the reminder
     */
    fun setSingleReminder(
        context: Context,
        reminderName: String,
        reminderID: Long,
        days: Days,
        date: Date
    ) {
        FDL.d(TAG, "Set Reminder ID: $reminderID, Name: $reminderName, Time: $date")
        val newDays = arrayOf(
            days.sunday,
            days.monday,
            days.tuesday,
            days.wednesday,
            days.thursday,
            days.friday,
            days.saturday
        )
        // index + 1 maps Sunday to Saturday onto Calendar.SUNDAY (1) through Calendar.SATURDAY
        // (7). The slot id appends the index as a digit, so id 42 on Wednesday becomes 423.
        newDays.forEachIndexed { index, value ->
            if (value)
                addAlarm(context, reminderName, ("$reminderID$index").toLong(), index + 1, date)
        }
    }

    /**
     * add the reminder for the given day of the week
     */
    private fun addAlarm(
        context: Context,
        reminderName: String,
        reminderID: Long,
        day: Int,
        date: Date
    ) {

        // The fire time starts from now and takes only the hour and minute of date plus the
        // requested weekday; seconds and milliseconds stay as they are now.
        val calCurrentDate = Calendar.getInstance()
        val calDate = Calendar.getInstance()
        calDate.time = date
        val calFireDate = Calendar.getInstance()
        calFireDate[Calendar.HOUR_OF_DAY] = calDate[Calendar.HOUR_OF_DAY];
        calFireDate[Calendar.MINUTE] = calDate[Calendar.MINUTE];
        // Setting DAY_OF_WEEK moves the date within the current week, so the result may lie in the
        // past.
        calFireDate[Calendar.DAY_OF_WEEK] = day
        // A slot that has already passed this week is pushed one week ahead; for example, on
        // Thursday a Tuesday 08:00 slot goes to next Tuesday 08:00.
        if (calCurrentDate.after(calFireDate)) {
            scheduleNotification(
                context,
                reminderName,
                calFireDate.timeInMillis + AlarmManager.INTERVAL_DAY * 7,
                reminderID.toInt()
            )
        } else {
            scheduleNotification(context, reminderName, calFireDate.timeInMillis, reminderID.toInt())
        }
        FDL.d(
            TAG,
            "Reminder ID: $reminderID, Name: $reminderName, Time: $date"
        )
    }

    /**
     * Every reschedule is preceded by a cancel, so a changed days mask or a disabled status leaves
     * no stale alarms. The status defaults to true if it was never written.
     */
    fun setWearReminders(context: Context, reminder: WearReminders) {
        val reminderStatus = SharedPref.read("wear_reminder_status", true)
        reminder.wearReminders.forEach {
            val days = CommonMethods.findDaysByInteger(it.daysEnabledMask)
            cancelReminder(context, days, it.id)
            if (reminderStatus)
                setSingleReminder(
                    context,
                    it.name,
                    it.id,
                    days,
                    CommonMethods.getDateFromOffsetMinutes(it.dayOffsetMins)
                )
            FDL.d(TAG, "Listen WearReminders Flow Reminder ID: ${it.id}, Name: ${it.name}")
        }
    }
}
