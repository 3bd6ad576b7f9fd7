package com.torvetia.odm.companion.data.repository

import com.torvetia.odm.companion.data.local.dao.PermissionsDao
import com.torvetia.odm.companion.model.db.DBResult
import com.torvetia.odm.companion.model.db.Permission
import com.torvetia.odm.companion.repository.PermissionStatusRepository

/**
 * The permissions' last known states. Calls run on the caller's thread.
 */
class PermissionStatusRepositoryImp(private val permissionsDao: PermissionsDao) : PermissionStatusRepository {
    override fun addPermission(permissions: List<Permission>): DBResult<List<Long>> =
        DBResult.success(permissionsDao.addPermission(permissions))

    override fun getPermissionStatus(permissionsName: List<String>): DBResult<List<Permission>> =
        DBResult.success(permissionsDao.getPermissionStatus(permissionsName))

    override fun getPermissionStatus(permissionName: String): DBResult<Permission> =
        DBResult.success(permissionsDao.getPermissionStatus(permissionName))

    override fun getAllPermissionStatus(): DBResult<List<Permission>> =
        DBResult.success(permissionsDao.getAllPermissionStatus())
}
