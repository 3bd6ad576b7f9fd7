/*
 * Carries one string payload, token_data, which UpdateTokenData nests as its data.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.auth.update

data class TokenData (
    val token_data : String
)
