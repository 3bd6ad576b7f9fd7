package com.torvetia.odm.nit.ble.interfaces

/**
 * The end of a read of a characteristic: whether it succeeded, and the value read.
 */
class BLECharacteristicReadArgs(val characteristic: IBLECharacteristic, val success: Boolean, val value: ByteArray)
