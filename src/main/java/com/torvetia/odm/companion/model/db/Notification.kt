/*
 * Stores notifications as Room rows owned by an AppUser through the userId foreign key, and makes
 * them parcelable for passing between Android components.
 */
package com.torvetia.odm.companion.model.db

import android.os.Parcelable
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey
import java.util.Date
import kotlinx.parcelize.Parcelize

@Parcelize
@Entity(
    tableName = "Notification",
    foreignKeys = [
        ForeignKey(
            entity = AppUser::class,
            parentColumns = ["userId"],
            childColumns = ["userId"]
        )
    ]
)
/**
 * receivedAt and readAt are strings, unlike the Date audit columns, and only readAt may be null.
 */
data class Notification(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val notificationId: Int,
    val recipientId: String,
    val receivedAt: String,
    val readAt: String?,
    val deleted: Int,
    val locale: String,
    val title: String,
    val message: String,
    val createdDate: Date,
    val updatedDate: Date,
    val userId: String
) : Parcelable
