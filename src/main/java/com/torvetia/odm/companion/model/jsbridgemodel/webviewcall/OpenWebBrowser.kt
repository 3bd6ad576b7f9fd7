/*
 * Pairs a cmd string with WebLinkData under the JSON keys "cmd" and "data".
 */
package com.torvetia.odm.companion.model.jsbridgemodel.webviewcall

import com.google.gson.annotations.SerializedName

data class OpenWebBrowser(
    @SerializedName("cmd")
    val cmd: String,
    @SerializedName("data")
    val data: WebLinkData
)
