/*
 * Room DAO for WearReminder rows, with every method synchronous; rows can be removed by entity or
 * by id, and getMaxId reports the largest id in use.
 */
package com.torvetia.odm.companion.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.torvetia.odm.companion.model.db.WearReminder

@Dao
interface WearReminderDao {

    /**
     * REPLACE overwrites a row that conflicts on a key, and the returned value is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addWearReminder(wearReminders: WearReminder): Long

    @Query("SELECT * from WearReminder ORDER BY id ASC")
    fun readAllWearReminders(): List<WearReminder>

    @Query("DELETE FROM WearReminder")
    fun deleteAllWearReminders()

    @Delete
    fun deleteWearReminder(wearReminder: WearReminder)

    /**
     * Takes the id as an Int, although inserts and getMaxId use Long.
     */
    @Query("DELETE FROM WearReminder WHERE id = :wearReminderID")
    fun deleteWearReminderByID(wearReminderID: Int)

    @Update
    fun updateWearReminder(wearReminder: WearReminder)

    @Query("SELECT MAX(id) from WearReminder")
    fun getMaxId(): Long

}
