/*
 * One entry of Ack.eulaLinks, with nullable default, lang, text and version strings, each
 * reassignable.
 */
package com.torvetia.odm.companion.ui.web.model

import com.google.gson.annotations.SerializedName

data class EulaLink (
    @SerializedName("default")
    var default: String?,

    @SerializedName("lang")
    var lang: String?,

    @SerializedName("text")
    var text: String?,

    @SerializedName("version")
    var version: String?
)
