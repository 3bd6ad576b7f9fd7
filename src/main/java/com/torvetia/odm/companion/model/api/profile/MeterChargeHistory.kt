/*
 * Value type of three string fields, compared and copied by value.
 */
package com.torvetia.odm.companion.model.api.profile

data class MeterChargeHistory(
    val MinutesCharged: String,
    val mediaDay: String,
    val threshold: String
)
