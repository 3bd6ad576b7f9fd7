/*
 * Payload carried in AppSettingsModel.body, holding one string read from key empty.
 */
package com.torvetia.odm.companion.model.api.appsettings

import com.google.gson.annotations.SerializedName

data class Body(
    @SerializedName("empty")
    val empty: String
)
