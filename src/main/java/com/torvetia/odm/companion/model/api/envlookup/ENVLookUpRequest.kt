package com.torvetia.odm.companion.model.api.envlookup

/**
 * Request for the environment lookup
 *
 * @param auth_token Authentication token
 * @param signup_data Signup data
 */
data class ENVLookUpRequest(
    val auth_token: String,
    val signup_data: String
)
