/*
 * Holds a single boolean flag, which is the data payload of SendFindMeterEnabled.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.findameter.finderenable

data class FinderStatus(
    val value: Boolean
)
