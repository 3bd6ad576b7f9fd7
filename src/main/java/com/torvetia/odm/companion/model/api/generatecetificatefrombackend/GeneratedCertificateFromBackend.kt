/*
 * Wraps GeneratedCertificates with a message, a numeric status and a success flag; each
 * SerializedName annotation fixes the JSON key that Gson reads and writes, so renaming a property
 * keeps its key.
 */
package com.torvetia.odm.companion.model.api.generatecetificatefrombackend

import com.google.gson.annotations.SerializedName

data class GeneratedCertificateFromBackend(
    @SerializedName("body") val body: GeneratedCertificates,
    @SerializedName("message") val message: String,
    @SerializedName("status") val status: Int,
    @SerializedName("success") val success: Boolean
)
