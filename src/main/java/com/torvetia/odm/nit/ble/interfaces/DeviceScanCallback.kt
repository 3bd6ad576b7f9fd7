package com.torvetia.odm.nit.ble.interfaces

import android.bluetooth.BluetoothDevice

/**
 * Result of the scan for a Nano device (BLEScanner).
 */
interface DeviceScanCallback {

    /** A Nano device was found; manufacturerData is its manufacturer-specific advertisement. */
    fun scanSuccess(device: BluetoothDevice, manufacturerData: ByteArray)

    /** The scan failed with this error code (BLEScanner.TIME_OUT_ERROR when none was found). */
    fun scanFailed(errorCode: Int)
}
