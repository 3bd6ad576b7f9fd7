/*
 * Immutable record of install settings: broker host and port, certificate and key fields, gateway
 * identifiers, keep-alive and login credentials.
 */
package com.torvetia.odm.companion.model.api.install

/**
 * companionAppConnectDelay is the only nullable property, so readers must handle null.
 */
data class InstallDetails(
    val appKeys: List<String>,
    val brokerHost: String,
    val brokerPortNo: Int,
    val certsFile: String,
    val gatewayAddress: Int,
    val gatewayId: String,
    val id: String,
    val keepAlive: Int,
    val loginID: String,
    val name: String,
    val networkKey: String,
    val password: String,
    val privateKey: String,
    val rootCAfile: String,
    val rootCApath: String,
    val uid: String,
    val companionAppConnectDelay: Int?
)
