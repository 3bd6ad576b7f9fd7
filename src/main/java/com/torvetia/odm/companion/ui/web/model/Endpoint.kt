/*
 * Gson mapping for an endpoint entry with default, language and link strings, each nullable and
 * reassignable.
 */
package com.torvetia.odm.companion.ui.web.model

import com.google.gson.annotations.SerializedName

data class Endpoint(
    @SerializedName("default")
    var default: String?,

    @SerializedName("language")
    var language: String?,

    @SerializedName("link")
    var link: String?
)
