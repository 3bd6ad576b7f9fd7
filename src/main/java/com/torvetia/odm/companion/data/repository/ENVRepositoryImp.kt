package com.torvetia.odm.companion.data.repository

import com.torvetia.odm.companion.data.remote.ENVRemoteDataSource
import com.torvetia.odm.companion.model.api.APIResult
import com.torvetia.odm.companion.model.api.envlookup.ENVLookUpRequest
import com.torvetia.odm.companion.model.api.envlookup.ENVLookUpResponseModel
import com.torvetia.odm.companion.repository.ENVRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Each call is a cold flow: loading, then the remote source's result, on Dispatchers.IO.
 */
class ENVRepositoryImp(private val remoteDataSource: ENVRemoteDataSource) : ENVRepository {
    override suspend fun envLookUp(url: String, envLookUpRequest: ENVLookUpRequest): Flow<APIResult<ENVLookUpResponseModel>> = flow<APIResult<ENVLookUpResponseModel>> {
        emit(APIResult.loading())
        emit(remoteDataSource.envLookUp(url, envLookUpRequest))
    }.flowOn(Dispatchers.IO)
}
