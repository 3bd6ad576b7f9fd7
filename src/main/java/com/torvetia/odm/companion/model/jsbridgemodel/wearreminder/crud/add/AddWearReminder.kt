/*
 * Pairs a command string with the reminder data it carries.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.wearreminder.crud.add

data class AddWearReminder(
    val cmd: String,
    val data: ReminderData
)
