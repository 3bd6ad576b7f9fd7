/*
 * Describes one notification with its batch, group and panelist ids, sent and read timestamps, a
 * deleted flag and its localized messages.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.notification

import com.google.gson.annotations.SerializedName

/**
 * Only histExpTime and readTimestamp are declared nullable, and every timestamp stays a string,
 * not parsed.
 */
data class Notification(
    @SerializedName("batchId")
    val batchId: String,
    @SerializedName("groupId")
    val groupId: String,
    @SerializedName("histExpTime")
    val histExpTime: String?,
    @SerializedName("localizedMessages")
    val localizedMessages: ArrayList<LocalizedMessage>,
    @SerializedName("panelistId")
    val panelistId: String,
    @SerializedName("readTimestamp")
    val readTimestamp: String?,
    @SerializedName("sentTimestamp")
    val sentTimestamp: String,
    @SerializedName("isDeleted")
    val isDeleted: Boolean
)
