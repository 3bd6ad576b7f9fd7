/*
 * Pairs a command string with a PermissionStatusData payload in one value.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.permission.set_permission_status

data class PermissionStatusCMD(val cmd : String, val data : PermissionStatusData)
