/*
 * Credential pair nested in AuthRequestModel; the unannotated upper-case property names serve
 * directly as serialized keys.
 */
package com.torvetia.odm.companion.model.api.auth.request

data class AuthParameters(
    val USERNAME: String,
    val PASSWORD: String
)
