/*
 * One entry of a browser list, holding a single nullable string value.
 */
package com.torvetia.odm.companion.ui.web.model

import com.google.gson.annotations.SerializedName

data class BrowserArray(
    @SerializedName("value")
    var value: String?
)
