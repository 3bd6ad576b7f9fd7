/*
 * Carries two on/off settings alongside the list of fetched reminders.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.wearreminder.crud.fetch

data class FetchData(
    val isNotificationsOn: Boolean,
    val isWearRemindersOn: Boolean,
    val reminders: List<Reminder>
)
