/*
 * Middle level that wraps Notifications and is reached through StatusData.status.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.wearreminder.setpermissionstatus

data class Status(
    val notifications: Notifications
)
