package com.torvetia.odm.companion.data.repository

import com.torvetia.odm.companion.data.remote.AppSettingsDataSource
import com.torvetia.odm.companion.model.api.OkHttpAPIResult
import com.torvetia.odm.companion.repository.AppSettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody

/**
 * Posts an app setting on Dispatchers.IO.
 */
class AppSettingsRepositoryImp(private val appSettingsDataSource: AppSettingsDataSource) : AppSettingsRepository {
    override suspend fun appSettings(url: String, requestBody: RequestBody, headers: Map<String, String>): OkHttpAPIResult =
        withContext(Dispatchers.IO) { appSettingsDataSource.appSettings(url, requestBody, headers) }
}
