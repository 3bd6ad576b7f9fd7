package com.torvetia.odm.companion.data.remote

import com.torvetia.odm.companion.model.api.APIResult
import com.torvetia.odm.companion.model.api.auth.request.AuthRequestModel
import com.torvetia.odm.companion.model.api.auth.response.AuthResponseModel
import com.torvetia.odm.companion.retrofit.ApiService
import retrofit2.Retrofit

/**
 * Signs a panelist in at the identity provider (InitiateAuth).
 */
class AuthRemoteDataSource(private val retrofit: Retrofit) : RemoteDataSource(retrofit) {
    suspend fun authenticate(url: String, authRequestModel: AuthRequestModel): APIResult<AuthResponseModel> {
        val apiService = retrofit.create(ApiService::class.java)
        return getResponse({ apiService.authenticate(url, authRequestModel) }, "Error fetching Auth")
    }
}
