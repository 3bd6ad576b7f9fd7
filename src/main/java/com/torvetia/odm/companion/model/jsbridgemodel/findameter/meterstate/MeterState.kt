package com.torvetia.odm.companion.model.jsbridgemodel.findameter.meterstate

/**
 * Holds one non-null state string; SetFindMeterState carries it as its data field.
 */
data class MeterState(
    val state: String
)
