/*
 * Describes a fetched reminder; unlike the add payload, it has no action type field.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.wearreminder.crud.fetch

import com.torvetia.odm.companion.model.jsbridgemodel.wearreminder.crud.add.Days

data class Reminder(
    val days: Days,
    val id: String,
    val reminderTime: String,
    val title: String
)
