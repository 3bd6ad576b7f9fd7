package com.torvetia.odm.companion.model.jsbridgemodel.inappsettings

/**
 * Pairs a command string with a SettingsData payload; both fields are non-null.
 */
data class SetInAppSettings(
    val cmd: String,
    val data: SettingsData
)
