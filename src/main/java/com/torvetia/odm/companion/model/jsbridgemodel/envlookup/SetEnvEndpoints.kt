/*
 * Gson-mapped bridge message pairing a command string with environment lookup data.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.envlookup

import com.google.gson.annotations.SerializedName

data class SetEnvEndpoints(
    @SerializedName("cmd") val cmd: String,
    @SerializedName("data") val data: EnvData
)
