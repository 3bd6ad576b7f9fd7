/*
 * Declares one suspending lookup that takes only a URL and an ENVLookUpRequest, with no token, and
 * emits a Flow of APIResult wrapping ENVLookUpResponseModel.
 */
package com.torvetia.odm.companion.repository

import com.torvetia.odm.companion.model.api.APIResult
import com.torvetia.odm.companion.model.api.envlookup.ENVLookUpRequest
import com.torvetia.odm.companion.model.api.envlookup.ENVLookUpResponseModel

import kotlinx.coroutines.flow.Flow

/**
 * ENV repository API interface
 */
interface ENVRepository {
    suspend fun envLookUp(url: String, envLookUpRequest: ENVLookUpRequest): Flow<APIResult<ENVLookUpResponseModel>>
}
