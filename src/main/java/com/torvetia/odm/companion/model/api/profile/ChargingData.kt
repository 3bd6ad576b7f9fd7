/*
 * Value type wrapping one list of MeterChargeHistory entries, compared by its contents.
 */
package com.torvetia.odm.companion.model.api.profile

data class ChargingData(
    val meterChargeHistory: List<MeterChargeHistory>
)
