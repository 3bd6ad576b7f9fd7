/*
 * Declares one suspending echo call whose outcome arrives as a Flow of APIResult wrapping
 * EchoResponseModel.
 */
package com.torvetia.odm.companion.repository

import com.torvetia.odm.companion.model.api.APIResult
import com.torvetia.odm.companion.model.api.echo.EchoRequest
import com.torvetia.odm.companion.model.api.echo.EchoResponseModel

import kotlinx.coroutines.flow.Flow

/**
 * Echo repository API interface
 */
interface EchoRepository {
    /**
     * The token is nullable here, whereas the other token-taking calls in these repositories
     * require a non-null String.
     */
    suspend fun echoCall(
        url: String,
        echoRequest: EchoRequest,
        token: String?
    ): Flow<APIResult<EchoResponseModel>>
}
