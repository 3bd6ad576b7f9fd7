/*
 * Wraps a GetCertificate body with a message, an integer status and a success flag.
 */
package com.torvetia.odm.companion.model.api.getcertificate

data class GetCertificateResponseModel(
    val body: GetCertificate,
    val message: String,
    val status: Int,
    val success: Boolean
)
