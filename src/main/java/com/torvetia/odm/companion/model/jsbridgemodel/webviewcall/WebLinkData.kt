/*
 * Carries a single link string, read from the JSON key "link".
 */
package com.torvetia.odm.companion.model.jsbridgemodel.webviewcall

import com.google.gson.annotations.SerializedName

data class WebLinkData(
    @SerializedName("link")
    val link: String
)
