/*
 * App-settings response envelope read from JSON keys; only body is declared nullable, the other
 * three fields non-null.
 */
package com.torvetia.odm.companion.model.api.appsettings

import com.google.gson.annotations.SerializedName

data class AppSettingsModel(
    @SerializedName("body")
    val body: Body?,
    @SerializedName("message")
    val message: String,
    @SerializedName("status")
    val status: Int,
    @SerializedName("success")
    val success: Boolean
)
