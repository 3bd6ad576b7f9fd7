package com.torvetia.odm.companion.util

import androidx.room.TypeConverter
import java.util.Date

/**
 * Room's type converters for the companion's databases: a Date is stored as its epoch milliseconds.
 */
class Converters {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? = value?.let { Date(it) }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? = date?.time
}
