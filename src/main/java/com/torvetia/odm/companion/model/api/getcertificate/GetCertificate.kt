/*
 * Immutable holder of three strings: a token and two certificate values.
 */
package com.torvetia.odm.companion.model.api.getcertificate

data class GetCertificate(
    val certToken: String,
    val intermediateCert: String,
    val rootCert: String,
)
