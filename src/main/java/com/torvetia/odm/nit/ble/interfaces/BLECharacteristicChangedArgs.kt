package com.torvetia.odm.nit.ble.interfaces

/**
 * A notified new value of a characteristic.
 */
class BLECharacteristicChangedArgs(val characteristic: IBLECharacteristic, val value: ByteArray)
