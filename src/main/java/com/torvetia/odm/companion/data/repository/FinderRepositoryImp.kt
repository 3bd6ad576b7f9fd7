package com.torvetia.odm.companion.data.repository

import com.torvetia.odm.companion.data.remote.FinderRemoteDataSource
import com.torvetia.odm.companion.model.api.APIResult
import com.torvetia.odm.companion.model.api.finder.MeterFinderRequest
import com.torvetia.odm.companion.model.api.finder.MeterFinderResponse
import com.torvetia.odm.companion.repository.FinderRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Each call is a cold flow: loading, then the remote source's result, on Dispatchers.IO.
 */
class FinderRepositoryImp(private val remoteDataSource: FinderRemoteDataSource) : FinderRepository {
    override suspend fun findAMeter(url: String, meterFinderRequest: MeterFinderRequest, token: String): Flow<APIResult<MeterFinderResponse>> = flow<APIResult<MeterFinderResponse>> {
        emit(APIResult.loading())
        emit(remoteDataSource.findAMeter(url, meterFinderRequest, token))
    }.flowOn(Dispatchers.IO)
}
