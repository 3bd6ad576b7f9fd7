/*
 * Carries only a command string, with no payload.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.notification

data class NotificationNavigate constructor(
    val cmd:String
)
