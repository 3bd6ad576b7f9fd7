package com.torvetia.odm.nit.ble

/**
 * The Nano device's Wi-Fi terms. Gson sends the enum names to the web page, so they keep this
 * spelling.
 */
object BLE {

    /** Security of a Wi-Fi network, decoded from the device's scan reply. */
    enum class WifiSecurityMode { Unsupported, None, WEP, WPA, WPA2 }

    /** Cipher of a Wi-Fi network, decoded from the device's scan reply. */
    enum class WifiCipherMode { Unsupported, None, WEP, TKIP, CCMP }

    /** Kind of access point; GPD when the scan reply gives no AP type. */
    enum class WifiApType { Regular, GPD }

    /** Band of a Wi-Fi network, from its channel. */
    enum class NetworkType { Ghz24, Ghz5 }
}
