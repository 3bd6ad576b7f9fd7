/*
 * Wraps a LocalNotification payload together with a command string.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.notification

data class NotificationData constructor(
    val cmd:String,
    val data: LocalNotification
)
