/*
 * Holds app and device identifiers; only member_id may be null.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.appconfig

data class AppConfigData(
    val app_version: String,
    val device_id: String,
    val hardware_id: String,
    val member_id: String?,
    val src: String
)
