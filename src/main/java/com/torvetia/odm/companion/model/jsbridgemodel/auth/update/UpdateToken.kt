package com.torvetia.odm.companion.model.jsbridgemodel.auth.update

import com.torvetia.odm.companion.model.jsbridgemodel.auth.id_token_data.IdTokenData

/**
 * Only idTokenData and firstLoggedIn are mutable and default to null, so they can be filled in
 * after construction.
 */
data class UpdateToken (
    val AccessToken : String,
    val ExpiresIn : Int,
    val IdToken : String,
    val RefreshToken : String,
    val TokenType : String,
    val householdId : String,
    val isAdmin : Boolean,
    val loggedIn : String,
    val panelistId : String,
    var idTokenData: IdTokenData?=null,
    var firstLoggedIn: String?=null
)
