/*
 * Pairs a cmd string with a MeterData payload that describes the selected meter.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.findameter.meterconfig

data class RequestForFindAMeter(
    val cmd: String,
    val data: MeterData
)
