/*
 * Holds one Boolean per weekday, reused by both the add and fetch reminder models.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.wearreminder.crud.add

data class Days(
    val friday: Boolean,
    val monday: Boolean,
    val saturday: Boolean,
    val sunday: Boolean,
    val thursday: Boolean,
    val tuesday: Boolean,
    val wednesday: Boolean
)
