package com.torvetia.odm.nit.ble.interfaces

/**
 * A change of a characteristic's notifications: whether they were turned on, and whether that
 * succeeded.
 */
class BLECharacteristicNotifyStateChangedArgs(
    val characteristic: IBLECharacteristic,
    val enabled: Boolean,
    val success: Boolean
)
