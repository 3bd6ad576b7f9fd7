/*
 * Wraps a CertificateData body with a message, a numeric status and a success flag.
 */
package com.torvetia.odm.companion.model.api.generatecertificate

data class GenerateCertificateResponseModel(
    val body: CertificateData,
    val message: String,
    val status: Int,
    val success: Boolean
)
