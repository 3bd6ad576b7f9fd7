/*
 * Runs a BLE scan until an advertiser's first manufacturer-data entry is long enough and starts
 * with one of two Nano vendor bytes, then stops and hands that device and its data to the
 * DeviceScanCallback. startScanning starts the platform scan, sets the scanning flag and restarts
 * a 60-second timer. If the timer runs out, the scan is stopped and TIME_OUT_ERROR goes to
 * scanFailed, the same callback that platform scan errors use.
 */
package com.torvetia.odm.nit.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.CountDownTimer
import android.util.Log
import android.util.SparseArray
import com.torvetia.odm.nit.ble.interfaces.DeviceScanCallback

class BLEScanner(private var context: Context, private var deviceScanCallback: DeviceScanCallback) : ScanCallback() {

    companion object{
        private const val TAG = "BluetoothScanner"
        private const val TIME_OUT: Long = 60000
        const val TIME_OUT_ERROR: Int = 7
    }
    /**
     * Only a match clears this flag; stopScanning and the timeout leave it set.
     */
    private var bleScanning = false
    private var scanningTimer: CountDownTimer = object : CountDownTimer(TIME_OUT, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            Log.d(TAG, "Tick: $millisUntilFinished")
        }
        override fun onFinish() {
            stopScanning()
            deviceScanCallback.scanFailed(TIME_OUT_ERROR)
        }
    }

    override fun onScanResult(callbackType: Int, result: ScanResult) { // This method is called when a scan result is found
        val device: BluetoothDevice = result.device
        val rssi: Int = result.rssi
        val scanRecord: ScanRecord? = result.scanRecord

        Log.d(TAG, "RSSI: $rssi")
        // Without the permission, the result is dropped before any device field is read.
        if (!Utils.checkConnectPermission(context)) return
        Log.d(TAG, "Device: ${device.name} - ${device.address} - ${device.bondState}")
        val manufacturerSpecificData: SparseArray<ByteArray> = scanRecord?.manufacturerSpecificData ?: return
        if (manufacturerSpecificData.size() == 0) {
            return
        }

        // Value of first key (manufacturer id)
        val manufacturerId: Int = manufacturerSpecificData.keyAt(0)
        val mfctData : ByteArray  = manufacturerSpecificData.valueAt(0)
        // Data shorter than 11 bytes (vendor byte, six name bytes, four tick bytes) is ignored,
        // which keeps the fixed indexes in Utils.checkFriendlyName in range.
        if (mfctData.size < Utils.NanoMfctDataTotalLen) return

        // The first byte of the manufacturer data tells which Nano variant this is
        val matchedVendorId = mfctData[0]
        if (matchedVendorId == Utils.Nano11VendorIdentifier) {
            // The name check is only logged; a mismatch does not stop the device from being
            // reported.
            var isFriendlyNameCorrect: Boolean = Utils.checkFriendlyName(device.name ?: "", mfctData)
            Log.d(TAG, "Nano11 Friendly Name: $isFriendlyNameCorrect")
            Log.d(TAG, "Nano11 Manufacturer ID: $manufacturerId")
            Log.d(TAG, "Nano11 Manufacturer Data: ${bytesToHexString(mfctData)}")
            // Every match stops the scan, but only the first match since startScanning passes the
            // flag check below and reaches scanSuccess.
            stopScanning()
            if (!bleScanning) {
                return
            }
            bleScanning = false
            deviceScanCallback.scanSuccess(device, mfctData)
        } else if (matchedVendorId == Utils.Nano21VendorIdentifier) {
            var isFriendlyNameCorrect: Boolean = Utils.checkFriendlyName(device.name ?: "", mfctData)
            Log.d(TAG, "Nano21 Friendly Name: $isFriendlyNameCorrect")
            Log.d(TAG, "Nano21 Manufacturer ID: $manufacturerId")
            Log.d(TAG, "Nano21 Manufacturer Data: ${bytesToHexString(mfctData)}")
            stopScanning()
            if (!bleScanning) {
                return
            }
            bleScanning = false
            deviceScanCallback.scanSuccess(device, mfctData)
        }
    }

    override fun onScanFailed(errorCode: Int) {
        Log.e(TAG, "Scan failed with error code: $errorCode")
        deviceScanCallback.scanFailed(errorCode)
    }

    /**
     * Renders each byte as two uppercase hex digits for logging, e.g. [0x20, 0xAB] gives "20AB".
     */
    private fun bytesToHexString(bytes: ByteArray): String {
        val hexString = StringBuilder(bytes.size * 2)

        // Convert each byte to hexadecimal
        for (byte in bytes) {
            val hex = String.format("%02X", byte)
            hexString.append(hex)
        }

        return hexString.toString()
    }

    fun stopScanning() {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter
        // If the permission check fails, neither the platform scan nor the timeout timer is
        // stopped.
        if (!Utils.checkConnectPermission(context)) return
        bluetoothAdapter.bluetoothLeScanner.stopScan(this)
        scanningTimer.cancel()
    }

    fun startScanning(): Boolean {
        val bluetoothManager =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter
        // Returns false without scanning or arming the timer when the permission check fails.
        if (!Utils.checkConnectPermission(context)) return false
        bluetoothAdapter.bluetoothLeScanner.startScan(this)
        bleScanning = true
        // Cancelling before starting gives a repeated startScanning call the full 60-second
        // countdown again.
        scanningTimer.cancel()
        scanningTimer.start()
        return true
    }
}
