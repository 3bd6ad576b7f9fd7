/*
 * Carries deviceAddress, deviceKey and deviceTime as Device does, with selectedMeterID in place of
 * Device's two ID fields.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.findameter.meterconfig

data class MeterData(
    val deviceAddress: Int,
    val deviceKey: String,
    val deviceTime: Int,
    val selectedMeterID: String
)
