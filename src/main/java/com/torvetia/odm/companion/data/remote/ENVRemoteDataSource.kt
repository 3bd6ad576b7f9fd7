package com.torvetia.odm.companion.data.remote

import com.torvetia.odm.companion.model.api.APIResult
import com.torvetia.odm.companion.model.api.envlookup.ENVLookUpRequest
import com.torvetia.odm.companion.model.api.envlookup.ENVLookUpResponseModel
import com.torvetia.odm.companion.retrofit.ApiService
import retrofit2.Retrofit

/**
 * Looks up the panelist's environment.
 */
class ENVRemoteDataSource(private val retrofit: Retrofit) : RemoteDataSource(retrofit) {
    suspend fun envLookUp(url: String, envLookUpRequest: ENVLookUpRequest): APIResult<ENVLookUpResponseModel> {
        val apiService = retrofit.create(ApiService::class.java)
        return getResponse({ apiService.envLookUp(url, envLookUpRequest) }, "Error fetching Environment")
    }
}
