/*
 * Room DAO for PreferenceT rows looked up by keyU; bulk writes replace conflicting rows, so a row
 * conflicting on a key is overwritten rather than failing.
 */
package com.torvetia.odm.companion.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.torvetia.odm.companion.model.db.PreferenceT

@Dao
interface PreferenceTDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addPreference(preferenceT: List<PreferenceT>): List<Long>

    @Query("SELECT * FROM PreferenceT")
    fun getAllPreferences(): List<PreferenceT>

    /**
     * Only rows whose keyU is in the list are returned, in no guaranteed order.
     */
    @Query("SELECT * FROM PreferenceT WHERE keyU IN (:keys)")
    fun getPreference(keys: List<String>): List<PreferenceT>

    @Delete
    fun deletePreference(preferenceT: PreferenceT)

    @Query("DELETE FROM PreferenceT")
    fun deleteAllPreferences()
}
