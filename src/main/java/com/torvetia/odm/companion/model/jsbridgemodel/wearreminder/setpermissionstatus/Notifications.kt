/*
 * Innermost level of the permission-status message, holding one string, appLevel.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.wearreminder.setpermissionstatus

data class Notifications(
    val appLevel: String
)
