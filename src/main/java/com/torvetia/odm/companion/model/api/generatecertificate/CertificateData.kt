/*
 * Holds the device certificate text and its renew window, carried as the body of
 * GenerateCertificateResponseModel.
 */
package com.torvetia.odm.companion.model.api.generatecertificate

data class CertificateData(
    val deviceCert: String,
    val renewWindow: Int
)
