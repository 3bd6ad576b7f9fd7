/*
 * Pairs a cmd string with a TokenData payload in one message.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.auth.update

data class UpdateTokenData (
    val cmd : String,
    val data : TokenData
)
