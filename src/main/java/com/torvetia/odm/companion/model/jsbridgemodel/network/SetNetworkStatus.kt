/*
 * Wraps a NetworkData payload together with a command string.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.network

data class SetNetworkStatus (
        val cmd: String,
        val data: NetworkData
        )
