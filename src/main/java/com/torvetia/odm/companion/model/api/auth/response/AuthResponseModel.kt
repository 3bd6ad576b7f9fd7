/*
 * Parcelable login response wrapping AuthenticationResult, so it can be placed in Android Bundles.
 */
package com.torvetia.odm.companion.model.api.auth.response

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class AuthResponseModel(
    val AuthenticationResult: AuthenticationResult
) : Parcelable
