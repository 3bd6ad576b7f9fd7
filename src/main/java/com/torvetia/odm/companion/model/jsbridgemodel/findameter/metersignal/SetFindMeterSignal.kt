package com.torvetia.odm.companion.model.jsbridgemodel.findameter.metersignal

/**
 * Pairs a command string with a MeterSignal payload; both fields are non-null.
 */
data class SetFindMeterSignal(
    val cmd: String,
    val data: MeterSignal
)
