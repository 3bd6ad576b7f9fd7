/*
 * Holds one integer signal value; SetFindMeterSignal carries it as its data field.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.findameter.metersignal

data class MeterSignal(
    val signal: Int
)
