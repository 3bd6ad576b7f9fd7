/*
 * Declares one suspending meter search that takes a URL, a MeterFinderRequest and a non-null
 * token, and emits its outcome as a Flow of APIResult wrapping MeterFinderResponse.
 */
package com.torvetia.odm.companion.repository

import com.torvetia.odm.companion.model.api.APIResult
import com.torvetia.odm.companion.model.api.finder.MeterFinderRequest
import com.torvetia.odm.companion.model.api.finder.MeterFinderResponse

import kotlinx.coroutines.flow.Flow

/**
 * Finder repository interface
 */
interface FinderRepository {

    suspend fun findAMeter(
        url: String,
        meterFinderRequest: MeterFinderRequest,
        token: String
    ): Flow<APIResult<MeterFinderResponse>>
}
