package com.torvetia.odm.companion.data.remote

import com.torvetia.odm.companion.model.api.APIResult
import com.torvetia.odm.companion.model.api.echo.EchoRequest
import com.torvetia.odm.companion.model.api.echo.EchoResponseModel
import com.torvetia.odm.companion.retrofit.ApiService
import retrofit2.Retrofit

/**
 * Posts an echo (telemetry) event.
 */
class EchoRemoteDataSource(private val retrofit: Retrofit) : RemoteDataSource(retrofit) {
    suspend fun echoCall(url: String, echoRequest: EchoRequest, token: String?): APIResult<EchoResponseModel> {
        val apiService = retrofit.create(ApiService::class.java)
        return getResponse({ apiService.echoCall(token, url, echoRequest) }, "Error sending Echo")
    }
}
