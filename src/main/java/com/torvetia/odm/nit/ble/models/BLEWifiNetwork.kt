package com.torvetia.odm.nit.ble.models

import com.torvetia.odm.nit.ble.BLE

data class BLEWifiNetwork(
    var ssid: String? = null,
    var password: String? = null,
    var rssi: String = "",
    var securityMode: BLE.WifiSecurityMode? = null,
    var cipherMode: BLE.WifiCipherMode? = null,
    var mode: String? = null,
    var apType: BLE.WifiApType? = null,
    var installAtIndex: Int? = null,
    var apSerial: String? = null,
    var channel: Int = 0
) {

    // Copies another network, falling back to mode "gn" when none is set
    constructor(that: BLEWifiNetwork) : this(
        ssid = that.ssid,
        password = that.password,
        rssi = that.rssi,
        securityMode = that.securityMode,
        cipherMode = that.cipherMode,
        mode = if ( that.mode.isNullOrEmpty() ) "gn" else that.mode,
        apType = that.apType,
        installAtIndex = that.installAtIndex,
        apSerial = that.apSerial,
        channel = that.channel
    )

    // Channels up to and including 14 belong to the 2.4 GHz band
    fun getNetworkType(): BLE.NetworkType {
        // The default channel 0 counts as 2.4 GHz.
        return if (channel <= 14) BLE.NetworkType.Ghz24 else BLE.NetworkType.Ghz5
    }

    // Compares only the identifying fields: SSID, security and cipher mode
    fun equals(network: BLEWifiNetwork?): Boolean {
        // This overloads rather than overrides equals, so ==, sets and maps still compare every
        // field. A null argument matches only when all three fields here are null.
        return this.ssid == network?.ssid &&
        this.securityMode == network?.securityMode &&
        this.cipherMode == network?.cipherMode
    }
}
