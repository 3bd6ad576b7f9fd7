package com.torvetia.odm.companion.data.repository

import com.torvetia.odm.companion.data.remote.EchoRemoteDataSource
import com.torvetia.odm.companion.model.api.APIResult
import com.torvetia.odm.companion.model.api.echo.EchoRequest
import com.torvetia.odm.companion.model.api.echo.EchoResponseModel
import com.torvetia.odm.companion.repository.EchoRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Each call is a cold flow: loading, then the remote source's result, on Dispatchers.IO.
 */
class EchoRepositoryImp(private val remoteDataSource: EchoRemoteDataSource) : EchoRepository {
    override suspend fun echoCall(url: String, echoRequest: EchoRequest, token: String?): Flow<APIResult<EchoResponseModel>> = flow<APIResult<EchoResponseModel>> {
        emit(APIResult.loading())
        emit(remoteDataSource.echoCall(url, echoRequest, token))
    }.flowOn(Dispatchers.IO)
}
