/*
 * Declares authentication as one suspending call that takes a URL and an AuthRequestModel, with no
 * token, and emits its outcome as a Flow of APIResult wrapping AuthResponseModel.
 */
package com.torvetia.odm.companion.repository

import com.torvetia.odm.companion.model.api.APIResult
import com.torvetia.odm.companion.model.api.auth.request.AuthRequestModel
import com.torvetia.odm.companion.model.api.auth.response.AuthResponseModel

import kotlinx.coroutines.flow.Flow

interface AuthRepository {
    suspend fun authenticate(url: String, authRequestModel: AuthRequestModel): Flow<APIResult<AuthResponseModel>>
}
