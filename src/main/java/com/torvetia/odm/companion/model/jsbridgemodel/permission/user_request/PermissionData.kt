/*
 * Carries only the name of a single requested permission, as a string.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.permission.user_request

data class PermissionData(val permissionName: String)
