/*
 * Login request body combining a flow name, a client id and AuthParameters credentials.
 */
package com.torvetia.odm.companion.model.api.auth.request

data class AuthRequestModel(
    val AuthFlow: String,
    val AuthParameters: AuthParameters,
    val ClientId: String
)
