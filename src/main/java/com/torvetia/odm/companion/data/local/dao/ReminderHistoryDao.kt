/*
 * Room DAO for ReminderHistory: writes are suspend functions, while reads come back as LiveData
 * that Room refreshes after each change to the table.
 */
package com.torvetia.odm.companion.data.local.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.torvetia.odm.companion.model.db.ReminderHistory

@Dao
interface ReminderHistoryDao {

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun addReminderHistory(reminderHistory: ReminderHistory): Long

    /**
     * Sorted by timestamp with the oldest first; observers get a new list whenever the table
     * changes.
     */
    @Query("SELECT * from ReminderHistory ORDER BY timestamp ASC")
    fun readAllData(): LiveData<List<ReminderHistory>>

    @Query("DELETE FROM ReminderHistory")
    suspend fun deleteAllReminderHistory(): Int

    /**
     * Delete and update match rows by primary key; the returned Int counts removed rows, so 0
     * means no row matched.
     */
    @Delete
    suspend fun deleteReminderHistory(reminderHistory: ReminderHistory): Int

    @Update
    suspend fun updateReminderHistory(reminderHistory: ReminderHistory)

}
