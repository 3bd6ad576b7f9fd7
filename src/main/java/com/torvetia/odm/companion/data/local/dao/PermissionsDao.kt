/*
 * Room DAO for Permission rows, looked up by permissionName singly or as a set; writes replace
 * conflicting rows, and deleteAllPermissions clears the table.
 */
package com.torvetia.odm.companion.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.torvetia.odm.companion.model.db.Permission

@Dao
interface PermissionsDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addPermission(permissions: List<Permission>): List<Long>

    @Query("SELECT * FROM Permission")
    fun getAllPermissionStatus(): List<Permission>

    @Query("SELECT * FROM Permission WHERE permissionName = :permissionName")
    fun getPermissionStatus(permissionName: String): Permission

    /**
     * Room expands the list into one bind parameter per name, and names with no row are simply
     * absent from the result.
     */
    @Query("SELECT * FROM Permission WHERE permissionName IN (:permissionsName)")
    fun getPermissionStatus(permissionsName: List<String>): List<Permission>

    @Query("DELETE FROM Permission")
    fun deleteAllPermissions()

}
