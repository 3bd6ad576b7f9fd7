/*
 * Pairs a cmd string with a FinderStatus payload that carries the boolean flag.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.findameter.finderenable

data class SendFindMeterEnabled(
    val cmd: String,
    val data: FinderStatus
)
