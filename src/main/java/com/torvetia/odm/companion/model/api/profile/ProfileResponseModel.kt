/*
 * Pairs one Profile body with a status code, message and success flag.
 */
package com.torvetia.odm.companion.model.api.profile

data class ProfileResponseModel(
    val body: Profile,
    val message: String,
    val status: Int,
    val success: Boolean
)
