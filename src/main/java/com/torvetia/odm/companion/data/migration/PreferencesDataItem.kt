package com.torvetia.odm.companion.data.migration

/**
 * One account of the legacy app's secure storage (a JSON array of these): the user name and the
 * account's properties (tokens, the settings database key).
 */
data class PreferencesDataItem(
    val username: String,
    val properties: Map<String, String>
)
