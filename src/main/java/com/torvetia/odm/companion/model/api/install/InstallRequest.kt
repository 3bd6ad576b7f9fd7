/*
 * Immutable value holding six string fields about an app and a device, compared by value.
 */
package com.torvetia.odm.companion.model.api.install

data class InstallRequest(
    val appID: String,
    val appOS: String,
    val appVersion: String,
    val deviceID: String,
    val fbRegToken: String,
    val osVersion: String
)
