package com.torvetia.odm.companion.model.jsbridgemodel.findameter.meterstate

/**
 * Pairs a command string with a MeterState payload; both fields are non-null.
 */
data class SetFindMeterState(
    val cmd: String,
    val data: MeterState
)
