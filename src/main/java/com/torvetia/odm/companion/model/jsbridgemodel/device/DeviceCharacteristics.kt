/*
 * Gson-mapped bridge message pairing a command string with a device payload.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.device

import com.google.gson.annotations.SerializedName

data class DeviceCharacteristics(
    @SerializedName("cmd") val cmd: String,
    @SerializedName("data") val data: DeviceData
)
