/*
 * Room DAO for FAMStatus rows, keyed by the Long id that addFAMStatus returns and that the read
 * and delete by id take.
 */
package com.torvetia.odm.companion.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.torvetia.odm.companion.model.db.FAMStatus

@Dao
interface FAMStatusDao {
    @Insert
    fun addFAMStatus(fam: FAMStatus): Long

    /**
     * Sorting by id descending with limit 1 returns the row with the highest id, which is the most
     * recently inserted one.
     */
    @Query("SELECT * from FAMStatus ORDER BY id DESC LIMIT 1")
    fun readFAMStatus(): FAMStatus

    @Query("SELECT * from FAMStatus where id = :id")
    fun readFAMStatus(id: Long): FAMStatus

    @Query("DELETE FROM FAMStatus where id = :id")
    fun delete(id: Long): Int
}
