/*
 * Gson request body for meter finding, sending every field as a string.
 */
package com.torvetia.odm.companion.model.api.finder

import com.google.gson.annotations.SerializedName

data class MeterFinderRequest(
    @SerializedName("endTime")
    val endTime: String,
    @SerializedName("initatedTime")
    val initatedTime: String,
    @SerializedName("insertUser")
    val insertUser: String,
    @SerializedName("panelistId")
    val panelistId: String,
    @SerializedName("status")
    val status: String
)
