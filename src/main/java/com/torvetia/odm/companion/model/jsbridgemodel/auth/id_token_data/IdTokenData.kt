/*
 * Describes the claims of an ID token as typed Kotlin properties, so Gson can map the token's JSON
 * payload, including namespaced and custom keys, onto one object.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.auth.id_token_data

import com.google.gson.annotations.SerializedName

data class IdTokenData(
    @SerializedName("aud")
    val aud: String,
    @SerializedName("auth_time")
    val authTime: Int,
    @SerializedName("cognito:groups")
    val cognitoGroups: List<String>,
    @SerializedName("cognito:roles")
    val cognitoRoles: List<String>,
    @SerializedName("cognito:username")
    val cognitoUsername: String,
    @SerializedName("custom:api-url")
    val customApiUrl: String,
    @SerializedName("custom:preferred_language")
    val customPreferredLanguage: String,
    @SerializedName("email")
    val email: String,
    @SerializedName("email_verified")
    val emailVerified: Boolean,
    @SerializedName("event_id")
    val eventId: String,
    @SerializedName("exp")
    val exp: Int,
    @SerializedName("iat")
    val iat: Int,
    @SerializedName("iss")
    val iss: String,
    @SerializedName("phone_number_verified")
    val phoneNumberVerified: Boolean,
    @SerializedName("preferred_username")
    val preferredUsername: String,
    @SerializedName("profile")
    val profile: String,
    @SerializedName("sub")
    val sub: String,
    @SerializedName("token_use")
    val tokenUse: String
)
