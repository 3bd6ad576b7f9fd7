/*
 * Wraps the device entries under the JSON key deviceList, and each entry is parsed into a Device.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.findameter.fam_devices

import com.google.gson.annotations.SerializedName

data class FAMDeviceList(
    @SerializedName("deviceList")
    val deviceList: List<Device>
)
