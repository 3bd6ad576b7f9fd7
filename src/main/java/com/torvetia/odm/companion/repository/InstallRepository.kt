/*
 * Declares one suspending install call that takes a URL, an InstallRequest and a non-null token,
 * and emits a Flow of APIResult wrapping InstallResponseModel.
 */
package com.torvetia.odm.companion.repository

import com.torvetia.odm.companion.model.api.APIResult
import com.torvetia.odm.companion.model.api.install.InstallRequest
import com.torvetia.odm.companion.model.api.install.InstallResponseModel

import kotlinx.coroutines.flow.Flow

interface InstallRepository {

    suspend fun install(
        url: String,
        installRequest: InstallRequest,
        token: String
    ): Flow<APIResult<InstallResponseModel>>
}
