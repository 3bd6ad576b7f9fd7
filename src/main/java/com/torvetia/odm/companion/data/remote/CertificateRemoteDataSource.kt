package com.torvetia.odm.companion.data.remote

import com.torvetia.odm.companion.model.api.APIResult
import com.torvetia.odm.companion.model.api.generatecertificate.GenerateCertificateRequestModel
import com.torvetia.odm.companion.model.api.generatecertificate.GenerateCertificateResponseModel
import com.torvetia.odm.companion.model.api.generatecetificatefrombackend.GeneratedCertificateFromBackend
import com.torvetia.odm.companion.model.api.generatecetificatefrombackend.GetCertificateRequest
import com.torvetia.odm.companion.model.api.getcertificate.GetCertificateResponseModel
import com.torvetia.odm.companion.retrofit.ApiService
import retrofit2.Retrofit

/**
 * The gateway certificate calls.
 */
class CertificateRemoteDataSource(private val retrofit: Retrofit) : RemoteDataSource(retrofit) {
    private val apiService by lazy { retrofit.create(ApiService::class.java) }

    suspend fun generateCertificate(
        url: String, generateCertificateRequest: GenerateCertificateRequestModel, token: String
    ): APIResult<GenerateCertificateResponseModel> =
        getResponse({ apiService.generateCertificate(token, url, generateCertificateRequest) }, "Error fetching Certificate")

    suspend fun getCertificate(url: String, gatewayId: String, token: String): APIResult<GetCertificateResponseModel> =
        getResponse({ apiService.getCertificate(token, url, gatewayId) }, "Error fetching Certificate")

    suspend fun generateCertificateFromBackend(
        url: String, generateCertificateRequest: GetCertificateRequest, token: String
    ): APIResult<GeneratedCertificateFromBackend> =
        getResponse({ apiService.generateCertificateFromBackend(token, url, generateCertificateRequest) }, "Error fetching Certificate")
}
