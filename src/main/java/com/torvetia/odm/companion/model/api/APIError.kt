/*
 * Holds an API error's status code, defaulting to zero, and an optional message.
 */
package com.torvetia.odm.companion.model.api

data class APIError(
    val status_code: Int = 0,
    val status_message: String? = null
)
