/*
 * Gson maps the JSON keys cmd and data onto this command and its panelist payload.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.user

import com.google.gson.annotations.SerializedName

data class CurrentUserProfile(
    @SerializedName("cmd")
    val cmd: String,

    @SerializedName("data")
    val data:PanelistData
)
