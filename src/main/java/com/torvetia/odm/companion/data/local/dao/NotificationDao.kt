/*
 * Room DAO for Notification rows; insert and clear-all suspend, while the full read blocks the
 * calling thread.
 */
package com.torvetia.odm.companion.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.torvetia.odm.companion.model.db.Notification

@Dao
interface NotificationDao {

    /**
     * With IGNORE, a conflicting insert is skipped and returns -1 instead of a row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun addNotification(notification: Notification): Long

    @Query("SELECT * from Notification")
    fun readAllNotifications(): List<Notification>

    @Query("DELETE FROM Notification")
    suspend fun deleteAllNotifications(): Int

}
