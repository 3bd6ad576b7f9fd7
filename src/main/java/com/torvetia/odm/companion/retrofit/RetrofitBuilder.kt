/*
 * Builds a new Retrofit instance on every call, backed by an OkHttp client with 60-second connect,
 * write and read timeouts and with FDLInterceptor logging. Gson converts the bodies. Retrofit
 * requires the base URL to end with "/", and ApiService's @Url values resolve against it.
 */
package com.torvetia.odm.companion.retrofit

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal object RetrofitBuilder {

    private const val BASE_URL = "https://api.service.example/v2/"

    fun getRetrofit(): Retrofit {

        val loggingInterceptor = FDLInterceptor()

        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(loggingInterceptor)
            .build()

        val retrofitBuilder = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .build()

        return retrofitBuilder
    }
}
