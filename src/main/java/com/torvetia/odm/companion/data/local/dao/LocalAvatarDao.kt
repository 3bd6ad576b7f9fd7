/*
 * Room DAO that upserts LocalAvatar rows one at a time or in bulk and reads them all back.
 */
package com.torvetia.odm.companion.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.torvetia.odm.companion.model.db.LocalAvatar

@Dao
interface LocalAvatarDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addAvatar(localAvatar: LocalAvatar): Long

    /**
     * REPLACE deletes any row conflicting on a key and inserts the new one; the returned row ids
     * follow the order of the input list.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addAvatars(localAvatars: List<LocalAvatar>): List<Long>

    @Query("SELECT * FROM LocalAvatar")
    fun getLocalAvatars(): List<LocalAvatar>

}
