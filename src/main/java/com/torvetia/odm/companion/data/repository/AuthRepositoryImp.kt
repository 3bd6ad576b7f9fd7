package com.torvetia.odm.companion.data.repository

import com.torvetia.odm.companion.data.remote.AuthRemoteDataSource
import com.torvetia.odm.companion.model.api.APIResult
import com.torvetia.odm.companion.model.api.auth.request.AuthRequestModel
import com.torvetia.odm.companion.model.api.auth.response.AuthResponseModel
import com.torvetia.odm.companion.repository.AuthRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Each call is a cold flow: loading, then the remote source's result, on Dispatchers.IO.
 */
class AuthRepositoryImp(private val remoteDataSource: AuthRemoteDataSource) : AuthRepository {
    override suspend fun authenticate(url: String, authRequestModel: AuthRequestModel): Flow<APIResult<AuthResponseModel>> = flow<APIResult<AuthResponseModel>> {
        emit(APIResult.loading())
        emit(remoteDataSource.authenticate(url, authRequestModel))
    }.flowOn(Dispatchers.IO)
}
