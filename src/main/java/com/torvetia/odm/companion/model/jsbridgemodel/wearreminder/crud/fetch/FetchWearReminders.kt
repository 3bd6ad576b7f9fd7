/*
 * Pairs a command string with the fetched reminder data payload.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.wearreminder.crud.fetch

data class FetchWearReminders(
    val cmd: String,
    val data: FetchData
)
