/*
 * Room table row recording one status entry for a panelist, with its times held as strings; the id
 * default of 0 lets Room assign the key on insert.
 */
package com.torvetia.odm.companion.model.db

import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.parcelize.Parcelize

@Entity(tableName = "FAMStatus")
@Parcelize
data class FAMStatus(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    val panelistId: String,
    val insertUser: String,
    val initiatedTime: String,
    val endTime: String,
    val status: String
) : Parcelable
