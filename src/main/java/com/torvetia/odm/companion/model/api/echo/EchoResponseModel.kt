/*
 * Holds message and status strings, keyed by property name under Gson's default naming.
 */
package com.torvetia.odm.companion.model.api.echo

data class EchoResponseModel(
    val message: String,
    val status: String
)
