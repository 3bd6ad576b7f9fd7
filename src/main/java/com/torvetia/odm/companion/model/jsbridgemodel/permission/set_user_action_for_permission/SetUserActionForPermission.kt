/*
 * Wraps a permission status payload together with a command string in one message.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.permission.set_user_action_for_permission

data class SetUserActionForPermission(val cmd: String, val data: PermissionStatusData)
