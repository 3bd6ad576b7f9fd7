/*
 * Wraps a command name and a payload of any type, which Gson maps to the keys cmd and data.
 */
package com.torvetia.odm.nit.ble.models

import com.google.gson.annotations.SerializedName

data class CommandRequestModel<T>(
    @SerializedName("cmd")
    var cmd: String,
    @SerializedName("data")
    var data: T
)
