/*
 * Defines a Room row that links an avatar string to a user and is parcelable so it can pass
 * between Android components. The foreign key requires each row's userId to match an existing
 * AppUser userId.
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
    tableName = "LocalAvatar",
    foreignKeys = [
        ForeignKey(
            entity = AppUser::class,
            parentColumns = ["userId"],
            childColumns = ["userId"]
        )
    ]
)
/**
 * Leaving id at 0 lets Room assign a new key on insert. The Date fields need a Room type converter
 * to be stored.
 */
data class LocalAvatar(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val appUserId: String,
    val SubjectPanelistId: String,
    val avatar: String,
    val createdDate: Date,
    val updatedDate: Date,
    val userId: String
) : Parcelable
