/*
 * Gson maps JSON keys "cmd" and "data" onto this command and its CallData payload.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.callus

import com.google.gson.annotations.SerializedName

data class CallUs(
    @SerializedName("cmd")
    val cmd:String,

    @SerializedName("data")
    val data:CallData
)
