package com.torvetia.odm.companion.data.remote

import com.torvetia.odm.companion.model.api.APIResult
import com.torvetia.odm.companion.model.api.finder.MeterFinderRequest
import com.torvetia.odm.companion.model.api.finder.MeterFinderResponse
import com.torvetia.odm.companion.retrofit.ApiService
import retrofit2.Retrofit

/**
 * Sends a find-a-meter status.
 */
class FinderRemoteDataSource(private val retrofit: Retrofit) : RemoteDataSource(retrofit) {
    suspend fun findAMeter(url: String, meterFinderRequest: MeterFinderRequest, token: String): APIResult<MeterFinderResponse> {
        val apiService = retrofit.create(ApiService::class.java)
        return getResponse({ apiService.findAMeter(token, url, meterFinderRequest) }, "Error sending Find a Meter status")
    }
}
