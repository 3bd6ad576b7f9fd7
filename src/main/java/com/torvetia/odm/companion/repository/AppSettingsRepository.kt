/*
 * Declares one suspending call that takes a URL, a request body and a header map, and returns a
 * single OkHttpAPIResult rather than a flow.
 */
package com.torvetia.odm.companion.repository

import com.torvetia.odm.companion.model.api.OkHttpAPIResult

import okhttp3.RequestBody

interface AppSettingsRepository {
    suspend fun appSettings(url: String,
                            requestBody: RequestBody, headers: Map<String, String>): OkHttpAPIResult
}
