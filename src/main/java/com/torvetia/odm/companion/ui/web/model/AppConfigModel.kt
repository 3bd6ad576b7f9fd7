/*
 * Top-level configuration JSON, which Gson splits into a body object and a headers object.
 */
package com.torvetia.odm.companion.ui.web.model

import com.google.gson.annotations.SerializedName

data class AppConfigModel (
    @SerializedName("body")
    val body: Body,
    @SerializedName("headers")
    val headers: Headers
)
