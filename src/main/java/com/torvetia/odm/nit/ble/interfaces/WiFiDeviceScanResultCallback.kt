package com.torvetia.odm.nit.ble.interfaces

import com.torvetia.odm.nit.ble.models.DeviceWifiListModel

/**
 * Result of the Wi-Fi scan that the Nano device makes (BLEBaseActivity.getWiFiList).
 */
interface WiFiDeviceScanResultCallback {

    fun onSuccess(model: DeviceWifiListModel)

    fun onFailure()

    /** The device replied without any network. */
    fun onNoWifiDevicesFound()
}
