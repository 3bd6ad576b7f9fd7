/*
 * Holds a message, a numeric status and a success flag, bound to JSON by Gson.
 */
package com.torvetia.odm.companion.model.api.contactus

import com.google.gson.annotations.SerializedName

data class ContactUsModel (
    @SerializedName("message")
    val message: String,

    @SerializedName("status")
    val status: Int,

    @SerializedName("success")
    val success: Boolean
)
