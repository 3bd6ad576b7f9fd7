package com.torvetia.odm.companion.repository

import com.torvetia.odm.companion.model.db.DBResult
import com.torvetia.odm.companion.model.db.Permission

/**
 * Permission repository DB interface
 */
interface PermissionStatusRepository {

    /**
     * Will add the [Permission] information to the database
     * @param permissions - Permission
     */
    fun addPermission(permissions: List<Permission>): DBResult<List<Long>>

    /** Will get the Permissions information from the database
     * @param permissionsName Array of strings, list of the permissions names of the permissions. (unique value)
     */
    fun getPermissionStatus(permissionsName: List<String>): DBResult<List<Permission>>

    /** Will get the Permissions information from the database
     * @param permissionName String, name of the permission. (unique value)
     */
    fun getPermissionStatus(permissionName: String): DBResult<Permission>

    /**
     * Will get all the Permissions information from the database
     */
    fun getAllPermissionStatus(): DBResult<List<Permission>>

}
