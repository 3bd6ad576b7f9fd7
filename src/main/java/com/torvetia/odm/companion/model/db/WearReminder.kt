/*
 * Stores a named reminder as a Room row owned by an AppUser through userId, and makes it
 * Parcelable so it can be passed between Android components.
 */
package com.torvetia.odm.companion.model.db

import android.os.Parcelable
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.Date
import kotlinx.parcelize.Parcelize

/**
 * Deleting or changing a user's userId cascades to that user's reminders, and the index on userId
 * spares that cascade a full table scan.
 */
@Parcelize
@Entity(
    tableName = "WearReminder",
    foreignKeys = [
        ForeignKey(
            entity = AppUser::class,
            childColumns = arrayOf("userId"),
            parentColumns = arrayOf("userId"),
            onDelete = ForeignKey.CASCADE, onUpdate = ForeignKey.CASCADE
        )
    ],
    indices = [
        Index(name = "wearReminderUserId", value = ["userId"])
    ]
)

/**
 * An id of 0 lets Room generate the key on insert.
 */
data class WearReminder(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0,
    val userId: String?,
    val name: String,
    val dayOffsetMins: Int,
    val daysEnabledMask: Int,
    val createdDate: Date,
    val updatedDate: Date
) : Parcelable
