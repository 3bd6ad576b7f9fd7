/*
 * Pairs a cmd string with its AppConfigData payload in one message.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.appconfig

data class GetAppConfig(
    val cmd: String,
    val data: AppConfigData
)
