/*
 * Holds the client key, device certificate, root certificate and renew window carried as the body
 * of GeneratedCertificateFromBackend; Gson maps each property to the JSON key named in its
 * SerializedName annotation.
 */
package com.torvetia.odm.companion.model.api.generatecetificatefrombackend

import com.google.gson.annotations.SerializedName

data class GeneratedCertificates(
    @SerializedName("clientKey") val clientKey: String,
    @SerializedName("deviceCert") val deviceCert: String,
    @SerializedName("renewWindow") val renewWindow: Int,
    @SerializedName("rootCert") val rootCert: String
)
