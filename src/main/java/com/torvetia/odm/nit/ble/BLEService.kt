/*
 * Wraps one BluetoothGattService for a BLEDevice. It builds and caches characteristic wrappers on
 * request, and passes read, write and notification-subscription requests straight to the device,
 * returning the device's Boolean unchanged.
 */
package com.torvetia.odm.nit.ble

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import com.torvetia.odm.nit.ble.interfaces.IBLECharacteristic
import com.torvetia.odm.nit.ble.interfaces.IBLEService
import java.util.UUID

class BLEService(private val device: BLEDevice, private val gattService: BluetoothGattService) :
    IBLEService {

    override val service: BluetoothGattService
        get() = gattService


    /**
     * Empty until discoverCharacteristics runs, so before that getCharacteristic returns null for
     * every id.
     */
    override var characteristics: ArrayList<IBLECharacteristic> = arrayListOf()

    override val id: UUID
        get() {
            // Parses the service UUID's string form, giving a UUID equal to the original.
            return UUID.fromString(gattService.uuid.toString())
        }

    /**
     * Rebuilds the list from the service's current characteristics on every call, replacing
     * earlier wrappers, and always returns true.
     */
    override fun discoverCharacteristics(): Boolean {
        var chars = gattService.characteristics.map {
            BLECharacteristic(this, it)
        }
        characteristics = ArrayList<IBLECharacteristic>(chars.toList())
        return true
    }

    override fun getCharacteristic(characteristicId: UUID): IBLECharacteristic? {
        return characteristics.firstOrNull {it.id == characteristicId};
    }

    override fun writeCharacteristic(
        ch: BluetoothGattCharacteristic,
        data: ByteArray
    ): Boolean {
        return device.writeCharacteristic(ch, data)
    }

    override fun readCharacteristic(ch: BluetoothGattCharacteristic): Boolean {
        return device.readCharacteristic(ch)
    }

    override fun subscribeForGattNotification(ch: BluetoothGattCharacteristic): Boolean {
        return device.subscribeForGattNotification(ch)
    }

    override fun unsubscribeForGattNotification(ch: BluetoothGattCharacteristic): Boolean {
        return device.unsubscribeForGattNotification(ch)
    }

}
