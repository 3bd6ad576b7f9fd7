/*
 * Wraps one Android GATT characteristic and forwards read, write and notification subscription
 * requests to the owning IBLEService, passing it the raw BluetoothGattCharacteristic. Identity is
 * the characteristic UUID, so equals and hashCode treat two wrappers with the same UUID as equal
 * even when they belong to different services. setNotify reports the service's subscription result
 * through the notifyStateChanged callback, while dispose unsubscribes without reporting anything.
 */
package com.torvetia.odm.nit.ble

import android.bluetooth.BluetoothGattCharacteristic
import com.torvetia.odm.nit.ble.interfaces.BLECharacteristicChangedArgs
import com.torvetia.odm.nit.ble.interfaces.BLECharacteristicNotifyStateChangedArgs
import com.torvetia.odm.nit.ble.interfaces.BLECharacteristicReadArgs
import com.torvetia.odm.nit.ble.interfaces.BLECharacteristicWriteArgs
import com.torvetia.odm.nit.ble.interfaces.IBLECharacteristic
import com.torvetia.odm.nit.ble.interfaces.IBLEService
import java.util.UUID

class BLECharacteristic(private val bleService: IBLEService,
                        private val characteristic: BluetoothGattCharacteristic) : IBLECharacteristic {

    /**
     * Read once at construction from the wrapped characteristic and used as the only key for
     * equals and hashCode.
     */
    override val id: UUID = characteristic.uuid
    var notifyStateChanged: ((BLECharacteristicNotifyStateChangedArgs) -> Unit)? = null
    private var valueChangedEvent: ((BLECharacteristicChangedArgs) -> Unit)? = null

    private fun onCharacteristicChanged(ch: BluetoothGattCharacteristic) {
        if (characteristic.uuid == ch.uuid)
            valueChangedEvent?.invoke(BLECharacteristicChangedArgs(this, ch.value))
    }

    fun addValueChangedListener(listener: (BLECharacteristicChangedArgs) -> Unit) {
    }

    fun removeValueChangedListener(listener: (BLECharacteristicChangedArgs) -> Unit) {
    }

    private var readCompletedEvent: ((BLECharacteristicReadArgs) -> Unit)? = null

    private fun onCharacteristicRead(args: Pair<BluetoothGattCharacteristic, Boolean>) {
        if (characteristic.uuid == args.first.uuid)
            readCompletedEvent?.invoke(BLECharacteristicReadArgs(this, args.second, args.first.value))
    }

    fun addReadCompletedListener(listener: (BLECharacteristicReadArgs) -> Unit) {
    }

    fun removeReadCompletedListener(listener: (BLECharacteristicReadArgs) -> Unit) {
    }

    private var writeCompletedEvent: ((BLECharacteristicWriteArgs) -> Unit)? = null

    private fun onCharacteristicWritten(args: Pair<BluetoothGattCharacteristic, Boolean>) {
        if (characteristic.uuid == args.first.uuid)
            writeCompletedEvent?.invoke(BLECharacteristicWriteArgs(this, args.second))
    }

    fun addWriteCompletedListener(listener: (BLECharacteristicWriteArgs) -> Unit) {
    }

    fun removeWriteCompletedListener(listener: (BLECharacteristicWriteArgs) -> Unit) {
    }


    override val service: IBLEService
        get() = bleService

    /**
     * Accepts any IBLECharacteristic, not only this class, and compares UUIDs alone while ignoring
     * the owning service. hashCode uses the same id, so hashed collections stay consistent with
     * this method.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is IBLECharacteristic) {
            return false
        }
        return id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    /**
     * Unsubscribes without invoking notifyStateChanged, unlike setNotify(false).
     */
    fun dispose() {
        service.unsubscribeForGattNotification(characteristic)
    }

    /**
     * The service call's Boolean is passed as the last event argument. The callback fires whether
     * or not the subscription change succeeded.
     */
    override fun setNotify(enabled: Boolean) {
        val result: Boolean = if (enabled) {
            service.subscribeForGattNotification(characteristic)
        } else {
            service.unsubscribeForGattNotification(characteristic)
        }

        notifyStateChanged?.invoke(BLECharacteristicNotifyStateChangedArgs(this, true, result))
    }

    /**
     * Returns the service's result unchanged; BLECommandHelper treats false as a failed attempt
     * and retries.
     */
    override fun write(data: ByteArray): Boolean {
        return service.writeCharacteristic(characteristic, data)
    }

    override fun read(): Boolean {
        return service.readCharacteristic(characteristic)
    }
}
