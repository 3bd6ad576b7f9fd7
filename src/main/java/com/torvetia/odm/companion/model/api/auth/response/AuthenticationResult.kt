/*
 * Parcelable tokens from login: access, id and refresh tokens, their type, and the ExpiresIn
 * integer.
 */
package com.torvetia.odm.companion.model.api.auth.response

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class AuthenticationResult(
    val AccessToken: String,
    val ExpiresIn: Int,
    val IdToken: String,
    val RefreshToken: String,
    val TokenType: String
) : Parcelable
