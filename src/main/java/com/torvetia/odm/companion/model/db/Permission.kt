/*
 * Stores one Room row per permission name, with app-level and device-level values as strings and
 * no link to any user.
 */
package com.torvetia.odm.companion.model.db

import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date
import kotlinx.parcelize.Parcelize

@Parcelize
@Entity(tableName = "Permission")
data class Permission(
    @PrimaryKey val permissionName: String,
    val appLevel: String,
    val deviceLevel: String,
    val createdDate: Date,
    val updatedDate: Date
) : Parcelable
