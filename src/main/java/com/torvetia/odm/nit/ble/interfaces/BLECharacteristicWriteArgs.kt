package com.torvetia.odm.nit.ble.interfaces

/**
 * The end of a write to a characteristic: whether it succeeded.
 */
class BLECharacteristicWriteArgs(val characteristic: IBLECharacteristic, val success: Boolean)
