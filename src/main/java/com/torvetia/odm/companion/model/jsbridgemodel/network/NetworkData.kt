/*
 * Pairs a required status string with optional network info, null by default.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.network

data class NetworkData constructor(
    val networkInfo: String?=null,
    val status: String
)
