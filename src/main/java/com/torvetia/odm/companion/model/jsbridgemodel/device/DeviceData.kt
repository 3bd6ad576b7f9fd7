/*
 * Device and app details sent as a device command's data, mapped by Gson through each
 * SerializedName key.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.device

import com.google.gson.annotations.SerializedName

/**
 * Gson fills fields reflectively, so the non-null properties are not checked and can still end up
 * null.
 */
data class DeviceData(
    @SerializedName("app_version") val appVersion: String,
    @SerializedName("brand_name") val brandName: String?,
    @SerializedName("device_name") val deviceName: String?,
    @SerializedName("device_type") val deviceType: String,
    @SerializedName("fcm_id") val fcmId: String,
    @SerializedName("hardware_id") val hardwareId: String,
    @SerializedName("manufacturer") val manufacturer: String?,
    @SerializedName("mapped_device_id") val mappedDeviceId: String,
    @SerializedName("model") val model: String?,
    @SerializedName("os_name") val osName: String,
    @SerializedName("src") val src: String?
)
