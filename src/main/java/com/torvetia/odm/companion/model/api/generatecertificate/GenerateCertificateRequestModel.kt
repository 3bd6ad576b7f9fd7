/*
 * Groups a cert token, a CSR and a gateway id into one certificate request.
 */
package com.torvetia.odm.companion.model.api.generatecertificate

data class GenerateCertificateRequestModel(
    val certToken: String,
    val csr: String,
    val gatewayId: String
)
