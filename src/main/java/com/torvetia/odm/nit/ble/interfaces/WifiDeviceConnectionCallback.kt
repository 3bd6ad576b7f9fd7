package com.torvetia.odm.nit.ble.interfaces

/**
 * Result of handing Wi-Fi credentials to the Nano device and of its connection to that network
 * (BLEBaseActivity.connectToWifi).
 */
interface WifiDeviceConnectionCallback {

    /** The device did not get onto the network, for this reason. */
    fun wifiConnectionFailed(message: String)

    fun wifiConnectionSuccess()

    fun credentialsShareFailed()

    fun credentialsShareSuccess()
}
