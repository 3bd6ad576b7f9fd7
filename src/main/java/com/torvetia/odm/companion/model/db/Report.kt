/*
 * Room table of timestamped event records with an encrypted payload; equals and hashCode are
 * hand-written because a data class compares ByteArray fields by reference.
 */
package com.torvetia.odm.companion.model.db

import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date
import kotlinx.parcelize.Parcelize

/**
 * With Id left null, Room assigns the next row id on insert.
 */
@Entity(tableName = "Report")
@Parcelize
data class Report(@PrimaryKey(autoGenerate = true) val Id: Long? = null, val Timestamp: Date, val ScreenId: Int? = null,
             val UIEventId: Int? = null, val SysEventId: Int? = null, val GWEventId: Int? = null, val GWLevel: Int? = null,
             val EncryptedData: ByteArray): Parcelable {

    // Id is left out of equality and hashing
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Report

        if (Timestamp != other.Timestamp) return false
        if (ScreenId != other.ScreenId) return false
        if (UIEventId != other.UIEventId) return false
        if (SysEventId != other.SysEventId) return false
        if (GWEventId != other.GWEventId) return false
        if (GWLevel != other.GWLevel) return false
        // contentEquals compares bytes, so separate arrays with equal contents match.
        if (!EncryptedData.contentEquals(other.EncryptedData)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = Timestamp.hashCode()
        // Null hashes as 0, so ScreenId null and ScreenId 0 collide here, while equals still tells
        // them apart.
        result = 31 * result + (ScreenId ?: 0)
        result = 31 * result + (UIEventId ?: 0)
        result = 31 * result + (SysEventId ?: 0)
        result = 31 * result + (GWEventId ?: 0)
        result = 31 * result + (GWLevel ?: 0)
        result = 31 * result + EncryptedData.contentHashCode()
        return result
    }
}
