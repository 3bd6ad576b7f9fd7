/*
 * Declares three suspending certificate calls that each take a URL and a non-null token and return
 * a Flow of APIResult, so callers collect the outcome from the flow instead of receiving a plain
 * value.
 */
package com.torvetia.odm.companion.repository

import com.torvetia.odm.companion.model.api.APIResult
import com.torvetia.odm.companion.model.api.generatecertificate.GenerateCertificateRequestModel
import com.torvetia.odm.companion.model.api.generatecertificate.GenerateCertificateResponseModel
import com.torvetia.odm.companion.model.api.generatecetificatefrombackend.GeneratedCertificateFromBackend
import com.torvetia.odm.companion.model.api.generatecetificatefrombackend.GetCertificateRequest
import com.torvetia.odm.companion.model.api.getcertificate.GetCertificateResponseModel

import kotlinx.coroutines.flow.Flow

interface CertificateRepository {
    suspend fun generateCertificate(url: String, generateCertificateRequest: GenerateCertificateRequestModel, token: String): Flow<APIResult<GenerateCertificateResponseModel>>
    /**
     * Identifies the certificate by a gateway ID string rather than by a request model.
     */
    suspend fun getCertificate(url: String, gatewayId: String, token: String): Flow<APIResult<GetCertificateResponseModel>>
    /**
     * Takes a GetCertificateRequest model and emits a GeneratedCertificateFromBackend result.
     */
    suspend fun generateCertificateFromBackend(url: String, generateCertificateRequest: GetCertificateRequest, token: String): Flow<APIResult<GeneratedCertificateFromBackend>>
}
