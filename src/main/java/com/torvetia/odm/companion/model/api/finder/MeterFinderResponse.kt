/*
 * Gson-mapped meter finder reply: a message, an integer status and a success flag.
 */
package com.torvetia.odm.companion.model.api.finder

import com.google.gson.annotations.SerializedName

data class MeterFinderResponse(
    @SerializedName("message")
    val message: String,
    @SerializedName("status")
    val status: Int,
    @SerializedName("success")
    val success: Boolean
)
