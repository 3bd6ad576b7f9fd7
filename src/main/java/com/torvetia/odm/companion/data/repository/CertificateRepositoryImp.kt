package com.torvetia.odm.companion.data.repository

import com.torvetia.odm.companion.data.remote.CertificateRemoteDataSource
import com.torvetia.odm.companion.model.api.APIResult
import com.torvetia.odm.companion.model.api.generatecertificate.GenerateCertificateRequestModel
import com.torvetia.odm.companion.model.api.generatecertificate.GenerateCertificateResponseModel
import com.torvetia.odm.companion.model.api.generatecetificatefrombackend.GeneratedCertificateFromBackend
import com.torvetia.odm.companion.model.api.generatecetificatefrombackend.GetCertificateRequest
import com.torvetia.odm.companion.model.api.getcertificate.GetCertificateResponseModel
import com.torvetia.odm.companion.repository.CertificateRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Each call is a cold flow: loading, then the remote source's result, on Dispatchers.IO.
 */
class CertificateRepositoryImp(private val remoteDataSource: CertificateRemoteDataSource) : CertificateRepository {
    override suspend fun generateCertificate(url: String, generateCertificateRequest: GenerateCertificateRequestModel, token: String): Flow<APIResult<GenerateCertificateResponseModel>> = flow<APIResult<GenerateCertificateResponseModel>> {
        emit(APIResult.loading())
        emit(remoteDataSource.generateCertificate(url, generateCertificateRequest, token))
    }.flowOn(Dispatchers.IO)

    override suspend fun getCertificate(url: String, gatewayId: String, token: String): Flow<APIResult<GetCertificateResponseModel>> = flow<APIResult<GetCertificateResponseModel>> {
        emit(APIResult.loading())
        emit(remoteDataSource.getCertificate(url, gatewayId, token))
    }.flowOn(Dispatchers.IO)

    override suspend fun generateCertificateFromBackend(url: String, generateCertificateRequest: GetCertificateRequest, token: String): Flow<APIResult<GeneratedCertificateFromBackend>> = flow<APIResult<GeneratedCertificateFromBackend>> {
        emit(APIResult.loading())
        emit(remoteDataSource.generateCertificateFromBackend(url, generateCertificateRequest, token))
    }.flowOn(Dispatchers.IO)
}
