package com.torvetia.odm.companion.util

import android.content.Context
import android.content.res.Configuration
import com.torvetia.odm.companion.data.local.sharedpref.SharedPref
import com.torvetia.odm.companion.model.jsbridgemodel.wearreminder.crud.add.Days
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Small helpers of the companion: the device type, dates and times in the web app's forms, and
 * the wear reminders' weekday mask (bit 0 Sunday to bit 6 Saturday).
 */
object CommonMethods {
    private const val DATE_TIME = "yyyy-MM-dd HH:mm:ss"

    fun determineDeviceType(context: Context): String =
        if (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >=
            Configuration.SCREENLAYOUT_SIZE_LARGE) "Tablet" else "Phone"

    /** Whether the upgrade migration from the legacy app has run (AppUpgrade sets it). */
    fun appMigrated(context: Context): Boolean = SharedPref.read("app_migrated", false)

    fun currentDateTime(pattern: String): String = SimpleDateFormat(pattern, Locale.US).format(Date())

    /** Whole days from the date (in "yyyy-MM-dd HH:mm:ss") to now. */
    fun checkDifferenceInDays(dateString: String): Long {
        val date = SimpleDateFormat(DATE_TIME, Locale.US).parse(dateString) ?: return 0
        return TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - date.time)
    }

    /** The time of day of the date, in minutes after midnight. */
    fun getOffsetMinutesToDate(date: Date): Int {
        val calendar = Calendar.getInstance().apply { time = date }
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
    }

    /** Today at the time of day given in minutes after midnight. */
    fun getDateFromOffsetMinutes(offsetMinutes: Int): Date = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, offsetMinutes / 60)
        set(Calendar.MINUTE, offsetMinutes % 60)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.time

    fun findIntegerByDays(days: Days): Int =
        weekOrder(days).foldIndexed(0) { index, mask, on -> if (on) mask or (1 shl index) else mask }

    fun findDaysByInteger(mask: Int): Days {
        val on = BooleanArray(7) { mask and (1 shl it) != 0 }
        return Days(
            friday = on[5], monday = on[1], saturday = on[6], sunday = on[0],
            thursday = on[4], tuesday = on[2], wednesday = on[3]
        )
    }

    private fun weekOrder(days: Days) =
        listOf(days.sunday, days.monday, days.tuesday, days.wednesday, days.thursday, days.friday, days.saturday)
}
