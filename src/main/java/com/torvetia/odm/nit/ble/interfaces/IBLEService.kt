package com.torvetia.odm.nit.ble.interfaces

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import java.util.UUID

/**
 * A GATT service of the Nano device and its characteristics.
 */
interface IBLEService {

    val service: BluetoothGattService

    /** Filled by discoverCharacteristics. */
    var characteristics: ArrayList<IBLECharacteristic>

    val id: UUID

    fun discoverCharacteristics(): Boolean

    fun getCharacteristic(characteristicId: UUID): IBLECharacteristic?

    fun writeCharacteristic(ch: BluetoothGattCharacteristic, data: ByteArray): Boolean

    fun readCharacteristic(ch: BluetoothGattCharacteristic): Boolean

    fun subscribeForGattNotification(ch: BluetoothGattCharacteristic): Boolean

    fun unsubscribeForGattNotification(ch: BluetoothGattCharacteristic): Boolean
}
