package com.torvetia.odm.nit.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService

interface NanoGattCallback {
    /**
     * Notify Callback with the discovered GATT services
     */
    fun onServices(gatt: BluetoothGatt, serviceList: List<BluetoothGattService>)

    /**
     * Events for received data over notification
     */
    fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    )

    /**
     * Notify Callback when the BLE connection has been disconnected
     */
    fun onBLEConnectionDisconnected()
}
