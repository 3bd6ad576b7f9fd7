/*
 * Room DAO for AppUser rows: inserts skip conflicting rows, bulk reads and deletes run
 * synchronously, and lookups by panelist id stream results as a Flow.
 */
package com.torvetia.odm.companion.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.torvetia.odm.companion.model.db.AppUser
import kotlinx.coroutines.flow.Flow

@Dao
interface AppUserDao {

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun addAppUser(appUser: AppUser)

    @Query("SELECT * from AppUser")
    fun readAllData(): List<AppUser>

    @Query("DELETE FROM AppUser")
    fun deleteAllAppUsers()

    /**
     * The Flow re-emits the matching list whenever the AppUser table changes, and an unknown id
     * yields an empty list.
     */
    @Query("SELECT * from AppUser WHERE userId = :panelistId")
    fun readByPanelistId(panelistId: String): Flow<List<AppUser>>

    @Delete
    fun deleteAppUser(appUser: AppUser)

    @Update
    fun updateAppUser(appUser: AppUser)

}
