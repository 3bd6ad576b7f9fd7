/*
 * Bundles a list of ApiCall records with app, device, OS, event and source strings into one JSON
 * object.
 */
package com.torvetia.odm.companion.model.api.echo

import com.google.gson.annotations.SerializedName

/**
 * All nine fields carry explicit keys, and hyphenated ones such as "os-type" could not be Kotlin
 * property names.
 */
data class EchoRequest(
    @SerializedName("api-calls")
    val apiCalls: List<ApiCall>,

    @SerializedName("app-message")
    val appMessage: String,

    @SerializedName("app-version")
    val appVersion: String,

    @SerializedName("application")
    val application: String,

    @SerializedName("device-model")
    val deviceModel: String,

    @SerializedName("event")
    val event: String,

    @SerializedName("os-type")
    val osType: String,

    @SerializedName("os-version")
    val osVersion: String,

    @SerializedName("source")
    val source: String
)
