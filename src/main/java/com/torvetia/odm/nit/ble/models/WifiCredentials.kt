/*
 * Pairs an SSID with its password as read-only values, which Gson maps to the keys ssid and
 * password.
 */
package com.torvetia.odm.nit.ble.models

import com.google.gson.annotations.SerializedName

data class WifiCredentials(
    @SerializedName("password")
    val password: String,
    @SerializedName("ssid")
    val ssid: String
)
