/*
 * Room table row for an app user, keyed by userId and parcelable so one row can be passed between
 * Android components.
 */
package com.torvetia.odm.companion.model.db

import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.parcelize.Parcelize
import java.util.Date

@Entity(tableName = "AppUser")
@Parcelize
data class AppUser(
    @PrimaryKey
    val userId: String,
    val isAdmin: Int,
    val lastSignedInAt: Date,
    val createdDate: Date,
    val updatedDate: Date
) : Parcelable
