/*
 * Holds one reminder's fields; its time is kept as a plain string.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.wearreminder.crud.add

data class ReminderData(
    val id: String,
    val actionType: String,
    val days: Days,
    val reminderTime: String,
    val title: String
)
