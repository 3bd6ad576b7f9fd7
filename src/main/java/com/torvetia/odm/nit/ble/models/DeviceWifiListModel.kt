/*
 * Holds a list of scanned or stored networks, which Gson maps to the key wifiList.
 */
package com.torvetia.odm.nit.ble.models

import com.google.gson.annotations.SerializedName

data class DeviceWifiListModel (
    @SerializedName("wifiList")
    val wifiList: List<BLEWifiNetwork>
)
