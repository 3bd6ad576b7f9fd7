/*
 * Identifies one device in an Ack by its mobileid and name strings.
 */
package com.torvetia.odm.companion.ui.web.model

import com.google.gson.annotations.SerializedName

data class Device (
    @SerializedName("mobileid")
    val mobileid: String,
    @SerializedName("name")
    val name: String
)
