/*
 * Holds Status, linking SetPermissionStatus down to its notifications entry.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.wearreminder.setpermissionstatus

data class StatusData(
    val status: Status
)
