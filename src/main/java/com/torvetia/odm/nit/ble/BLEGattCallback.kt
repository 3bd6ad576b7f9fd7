/*
 * Adapts the platform's BluetoothGattCallback to the NanoGattCallback used by BLEDevice.
 * Connection, service-discovery and notification events are forwarded, while read and write
 * results are only logged. On connect it starts service discovery, and a successful result is
 * passed on as the full service list for the receiver to filter. A failed discovery is only
 * logged, so the receiver never hears of it and keeps waiting.
 */
package com.torvetia.odm.nit.ble

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat

class BLEGattCallback(private val context: Context, private val gattCallback: NanoGattCallback) : BluetoothGattCallback() {
    companion object {
        private const val TAG = "MyBluetoothGattCallback"
    }
    /**
     * Only newState is examined; the status argument is not checked, so an error status is handled
     * according to the new state alone.
     */
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                // Connected to the GATT server
                Log.d(TAG, "Connected to GATT server.")

                // Check if BLUETOOTH_CONNECT permission is granted
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return
                }

                // After connecting, discover services
                gatt.discoverServices()
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                // Disconnected from the GATT server
                Log.d(TAG, "Disconnected from GATT server.")
                // Tells BLEDevice that the link dropped, which in turn notifies its connect
                // callback if one is set.
                gattCallback.onBLEConnectionDisconnected()
            }
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Services discovered successfully
            Log.d(TAG, "Services discovered successfully.")
            // Get services from the device
            val services = gatt.services
            services.forEach { service ->
                // Iterate through services
                Log.d(TAG, "Service UUID: ${service.uuid}")
            }
            // Passes every discovered service; the receiver keeps only the ones it needs.
            gattCallback.onServices(gatt, services)
        } else {
            // Service discovery failed
            Log.e(TAG, "Service discovery failed with status: $status")
        }
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int
    ) {
        super.onCharacteristicRead(gatt, characteristic, value, status)
        // Read results are not forwarded; the bytes are logged as a list, for example [1, 2].
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Characteristic read successful
            val characteristicValue = value.contentToString()
            Log.d(TAG, "Characteristic value: $characteristicValue")
        } else {
            // Characteristic read failed
            Log.e(TAG, "Characteristic read failed with status: $status")
        }
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        // Write status is only logged, so writeCharacteristic callers learn only whether their
        // request was accepted.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Characteristic write successful
            Log.d(TAG, "Characteristic write successful.")
        } else {
            // Characteristic write failed
            Log.e(TAG, "Characteristic write failed with status: $status")
        }
    }

    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
        // The change is logged and then forwarded unchanged, and the receiver decides which
        // characteristic matters.
        super.onCharacteristicChanged(gatt, characteristic, value)
        // Characteristic value changed
        val characteristicValue = value.contentToString()
        Log.d(TAG, "Characteristic value changed: $characteristicValue")

        // Notify the caller
        gattCallback.onCharacteristicChanged(gatt,characteristic,value)
    }




}
