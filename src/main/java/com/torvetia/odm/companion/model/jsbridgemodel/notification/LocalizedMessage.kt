/*
 * Holds one notification's title and message text for a localization code, each field mapped by
 * Gson.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.notification

import com.google.gson.annotations.SerializedName

data class LocalizedMessage(
    @SerializedName("localizationCode")
    val localizationCode: String,
    @SerializedName("message")
    val message: String,
    @SerializedName("title")
    val title: String
)
