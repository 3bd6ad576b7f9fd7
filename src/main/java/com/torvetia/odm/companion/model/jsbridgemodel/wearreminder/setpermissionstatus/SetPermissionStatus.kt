/*
 * Outer message that pairs a cmd string with its StatusData payload.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.wearreminder.setpermissionstatus

data class SetPermissionStatus(
    val cmd: String,
    val data: StatusData
)
