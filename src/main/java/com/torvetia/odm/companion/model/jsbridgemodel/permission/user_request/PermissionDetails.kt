/*
 * Pairs a command string with a payload naming the requested permission.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.permission.user_request

data class PermissionDetails(val cmd: String, val data: PermissionData)
