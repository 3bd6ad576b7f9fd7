package com.torvetia.odm.companion.model.jsbridgemodel.inappsettings

/**
 * Holds theme and language strings; either may be null, so callers must check before use.
 */
data class SettingsData(
    val theme: String?,
    val language: String?
)
