/*
 * Holds a token update record; Gson maps the first five fields to PascalCase JSON keys through
 * their annotations, while the other fields use their Kotlin names as keys.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.auth.update

import com.google.gson.annotations.SerializedName
import com.torvetia.odm.companion.model.jsbridgemodel.auth.id_token_data.IdTokenData

data class UpdateToken (
    @SerializedName("AccessToken") val accessToken : String,
    @SerializedName("ExpiresIn") val expiresIn : Int,
    @SerializedName("IdToken") val idToken : String,
    @SerializedName("RefreshToken") val refreshToken : String,
    @SerializedName("TokenType") val tokenType : String,
    val householdId : String,
    val isAdmin : Boolean,
    val loggedIn : String,
    val panelistId : String,
    var idTokenData: IdTokenData?=null,
    var firstLoggedIn: String?=null
)
