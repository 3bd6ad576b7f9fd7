/*
 * Holds gateway setup such as the broker endpoint, certificates, keys and a Device list; every
 * field is nullable and defaults to null, except companionAppConnectDelay, which defaults to 10.
 */
package com.torvetia.odm.companion.model.gateway

data class GatewayConfig(
    val appKeyList: List<String>? = null,
    val brokerHost: String? = null,
    val brokerPort: Int? = null,
    val clientCert: String? = null,
    val clientKey: String? = null,
    val deviceList: List<Device>? = null,
    val gatewayId: String? = null,
    val householdId: String? = null,
    val keepAlive: Int? = null,
    val logLevel: Int? = null,
    val meshAddress: Int? = null,
    val networkKey: String? = null,
    val renewWindow: Int? = null,
    val rootCert: String? = null,
    val companionAppConnectDelay: Int? = 10
)
