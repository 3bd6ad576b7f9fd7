package com.torvetia.odm.companion.data.remote

import com.torvetia.odm.companion.model.api.OkHttpAPIResult
import okhttp3.Headers.Companion.toHeaders
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import retrofit2.Retrofit

/**
 * Posts an app setting with OkHttp.
 */
class AppSettingsDataSource(retrofit: Retrofit, private val okHttpClient: OkHttpClient) : RemoteDataSource(retrofit) {
    fun appSettings(url: String, requestBody: RequestBody, headers: Map<String, String>): OkHttpAPIResult =
        getOKHttpResponse({
            okHttpClient.newCall(Request.Builder().url(url).headers(headers.toHeaders()).post(requestBody).build()).execute()
        }, "Error sending App Settings")
}
