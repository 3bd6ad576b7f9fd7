/*
 * Groups one PermissionStatus for each permission area, five in all, into a single value.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.permission.set_permission_status

import com.torvetia.odm.companion.model.jsbridgemodel.permission.set_user_action_for_permission.PermissionStatus

/**
 * Every field is non-null, so all five statuses must be given.
 */
data class Permissions(val bluetooth: PermissionStatus,
                       val location: PermissionStatus,
                       val preciseLocation : PermissionStatus,
                       val notifications : PermissionStatus,
                       val batteryOptimization : PermissionStatus)
