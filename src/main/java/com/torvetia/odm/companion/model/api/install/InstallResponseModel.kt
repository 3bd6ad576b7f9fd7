/*
 * Value type pairing an InstallDetails body with a message, an integer status and a success flag.
 */
package com.torvetia.odm.companion.model.api.install

data class InstallResponseModel(
    val body: InstallDetails,
    val message: String,
    val status: Int,
    val success: Boolean
)
