/*
 * Room table of setting values serialized to strings and tagged with an integer type, each owned
 * by an AppUser row through userId.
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
    tableName = "PreferenceT",
    foreignKeys = [
        ForeignKey(entity = AppUser::class, parentColumns = ["userId"], childColumns = ["userId"])
    ]
)
data class PreferenceT (
    @PrimaryKey val keyU: String,
    val type: Int,
    val value: String,  //data serialized to String value
    val createdDate: Date,
    val updatedDate: Date,
    val userId: String
):Parcelable
