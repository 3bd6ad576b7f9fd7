/*
 * Bundles two non-null strings with a Permissions snapshot of statuses.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.permission.set_permission_status

data class PermissionStatusData(val os : String, val osVersion : String, val status : Permissions)
