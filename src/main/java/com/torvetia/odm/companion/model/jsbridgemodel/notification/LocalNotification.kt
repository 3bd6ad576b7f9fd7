/*
 * Carries a list of notifications, read by Gson from the notifications key.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.notification

import com.google.gson.annotations.SerializedName

data class LocalNotification(
    @SerializedName("notifications")
    val notifications:List<Notification>
)
