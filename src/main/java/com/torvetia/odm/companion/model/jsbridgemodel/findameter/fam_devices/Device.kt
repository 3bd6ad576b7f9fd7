/*
 * Holds one device entry that Gson reads from JSON. Each annotation fixes its JSON key, so
 * renaming a property leaves the expected key unchanged.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.findameter.fam_devices

import com.google.gson.annotations.SerializedName

data class Device(
    @SerializedName("deviceAddress")
    val deviceAddress: Int,
    @SerializedName("deviceId")
    val deviceId: String,
    @SerializedName("deviceKey")
    val deviceKey: String,
    @SerializedName("deviceTime")
    val deviceTime: Int,
    @SerializedName("panelistId")
    val panelistId: String
)
