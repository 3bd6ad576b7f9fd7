/*
 * Describes one HTTP call for Gson: elapsed time, code, start and end text, message and URL.
 */
package com.torvetia.odm.companion.model.api.echo

import com.google.gson.annotations.SerializedName

/**
 * Hyphenated keys such as "http-code" map onto camel-case properties.
 */
data class ApiCall(
    @SerializedName("elapse-time")
    val elapseTime: Int,

    @SerializedName("http-code")
    val httpCode: Int,

    @SerializedName("http-start")
    val httpStart: String,

    @SerializedName("http-end")
    val httpEnd: String,

    @SerializedName("http-message")
    val httpMessage: String,

    @SerializedName("http-url")
    val httpUrl: String
)
