package com.torvetia.odm.companion.model.gateway

/**
 * Represents a device with associated properties such as address, ID, key, and key time.
 *
 * @property deviceAddress The unique address of the device. It is represented as an integer value.
 * @property deviceId The unique identifier of the device. It is a string value used across the system.
 * @property deviceKey Represents the device key.
 * @property deviceKeyTime Represents the timestamp or time value associated with the key. Stored in integer format.
 */
data class Device(
    val deviceAddress: Int,
    val deviceId: String,
    val deviceKey: String?,
    val deviceKeyTime: Int,
    var findEnable: Boolean
)
