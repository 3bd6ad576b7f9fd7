/*
 * Wraps the optional tdcp section of the configuration body, which is null when absent.
 */
package com.torvetia.odm.companion.ui.web.model

import com.google.gson.annotations.SerializedName

@Suppress("ClassName", "EnumEntryName")
data class Body
(
 @SerializedName("tdcp")
 val tdcp: Tdcp?
)
