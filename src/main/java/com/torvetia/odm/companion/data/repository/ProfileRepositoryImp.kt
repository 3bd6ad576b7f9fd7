/*
 * Exposes the remote profile and household-profile fetches as cold flows. On each collection the
 * flow first emits a loading APIResult, then the APIResult returned by ProfileRemoteDataSource.
 * flowOn(Dispatchers.IO) runs the emitting block, including the remote call, on the IO dispatcher,
 * while the collector receives values in its own context. Nothing runs until the flow is
 * collected, and every collection repeats the request.
 */
package com.torvetia.odm.companion.data.repository

import com.torvetia.odm.companion.data.remote.ProfileRemoteDataSource
import com.torvetia.odm.companion.model.api.APIResult
import com.torvetia.odm.companion.model.api.householdprofile.HouseholdProfileResponseModel
import com.torvetia.odm.companion.model.api.profile.ProfileResponseModel
import com.torvetia.odm.companion.repository.ProfileRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class ProfileRepositoryImp(private val profileRemoteDataSource: ProfileRemoteDataSource) :
    ProfileRepository {

    override suspend fun getProfile(
        url: String,
        deviceId: String,
        token: String
    ): Flow<APIResult<ProfileResponseModel>> {
        // Loading is emitted before the remote call starts, so a collector can show progress. The
        // source's result follows unchanged as the second and last value.
        return flow<APIResult<ProfileResponseModel>> {
            emit(APIResult.loading())
            emit(profileRemoteDataSource.getProfile(url = url, deviceId = deviceId, token = token))
        }.flowOn(Dispatchers.IO)
    }

    override suspend fun getHouseholdProfile(
        url: String,
        householdId: String,
        token: String
    ): Flow<APIResult<HouseholdProfileResponseModel>> {
        // Same two-value sequence as getProfile, but the request is keyed by householdId instead
        // of deviceId.
        return flow<APIResult<HouseholdProfileResponseModel>> {
            emit(APIResult.loading())
            emit(
                profileRemoteDataSource.getHouseholdProfile(
                    url = url,
                    householdId = householdId,
                    token = token
                )
            )
        }.flowOn(Dispatchers.IO)
    }
}
