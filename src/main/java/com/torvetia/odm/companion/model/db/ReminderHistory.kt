/*
 * Room table logging reminder events with string data for each user, parcelable for passing
 * between Android components.
 */
package com.torvetia.odm.companion.model.db

import android.os.Parcelable
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey
import java.util.Date
import kotlinx.parcelize.Parcelize

/**
 * A userId with no matching AppUser row breaks this foreign key on insert.
 */
@Entity(
    tableName = "ReminderHistory",
    foreignKeys = [
        ForeignKey(entity = AppUser::class, parentColumns = ["userId"], childColumns = ["userId"])
    ]
)
/**
 * The timestamp Date is the primary key, so two entries at the same instant cannot both be stored.
 */
@Parcelize
data class ReminderHistory (@PrimaryKey val timestamp: Date,
                            val eventId: String,
                            val data: String,
                            val createdDate: Date,
                            val updatedDate: Date,
                            val userId: String,     // user's id
    ):Parcelable
