/*
 * Bundles one permission's name and status with the operating system name and version it was read
 * on.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.permission.set_user_action_for_permission

data class PermissionStatusData(
    val os:String,
    val osVersion:String,
    val permissionName:String,
    val status: PermissionStatus
)
