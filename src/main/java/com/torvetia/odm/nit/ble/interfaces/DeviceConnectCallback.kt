package com.torvetia.odm.nit.ble.interfaces

/**
 * Connection events of the Nano device (BLEDevice, BLEBaseActivity).
 */
interface DeviceConnectCallback {

    /** Bonded and its services discovered. */
    fun connectSuccess()

    fun connectFailed()

    fun bleDeviceDisconnected()

    /** A state text to pass on to the web page (updateBLEStates). */
    fun updateBLEState(state: String)
}
