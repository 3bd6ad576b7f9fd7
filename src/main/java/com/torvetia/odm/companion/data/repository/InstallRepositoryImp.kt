package com.torvetia.odm.companion.data.repository

import com.torvetia.odm.companion.data.remote.InstallRemoteDataSource
import com.torvetia.odm.companion.model.api.APIResult
import com.torvetia.odm.companion.model.api.install.InstallRequest
import com.torvetia.odm.companion.model.api.install.InstallResponseModel
import com.torvetia.odm.companion.repository.InstallRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Each call is a cold flow: loading, then the remote source's result, on Dispatchers.IO.
 */
class InstallRepositoryImp(private val remoteDataSource: InstallRemoteDataSource) : InstallRepository {
    override suspend fun install(url: String, installRequest: InstallRequest, token: String): Flow<APIResult<InstallResponseModel>> = flow<APIResult<InstallResponseModel>> {
        emit(APIResult.loading())
        emit(remoteDataSource.install(url, installRequest, token))
    }.flowOn(Dispatchers.IO)
}
