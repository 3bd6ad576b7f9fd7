package com.torvetia.odm.nit

import android.bluetooth.BluetoothDevice
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.torvetia.odm.nit.ble.BLEDevice
import com.torvetia.odm.nit.ble.BLEScanner
import com.torvetia.odm.nit.ble.interfaces.DeviceConnectCallback
import com.torvetia.odm.nit.ble.interfaces.DeviceScanCallback
import com.torvetia.odm.nit.ble.interfaces.WiFiDeviceScanResultCallback
import com.torvetia.odm.nit.ble.interfaces.WifiDeviceConnectionCallback
import com.torvetia.odm.nit.ble.models.DeviceWifiListModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import nielsen.metersdk.fdl.FDL

/**
 * An abstract activity that is both the scan callback and the connect callback, so BLEScanner and
 * BLEDevice report to it; connection events are then forwarded to the callback given to
 * startScanning, and the Wi-Fi methods below send commands through the connected device.
 */
abstract class BLEBaseActivity : AppCompatActivity(), DeviceScanCallback, DeviceConnectCallback {

    private var bluetoothScanner: BLEScanner? = null
    /**
     * Replaced on every successful scan; all Wi-Fi commands go to whichever device was assigned
     * last, and nothing is sent while it is null.
     */
    internal var device: BLEDevice? = null
    private var deviceConnectCallback: DeviceConnectCallback? = null
    private var wifiDeviceConnectionCallback: WifiDeviceConnectionCallback? = null
    /**
     * Holds the job launched by getWiFiList; bleDeviceDisconnected cancels it.
     */
    var wifiStatusCheckJob: Job? = null
    /**
     * Reset to 0 at the start of each polling run in getWifiConnectionStatus.
     */
    private var statusRetryCounter = 0
    /**
     * Last result written by the wifistatus response handler, either "state = up" or "down"; empty
     * until the first response arrives.
     */
    var statusWifiCheck: String=""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    fun startScanning(deviceConnectCallback: DeviceConnectCallback) {
        // Stored before scanning starts so that connect events raised by the scan are forwarded to
        // this callback.
        this.deviceConnectCallback = deviceConnectCallback
        bluetoothScanner = BLEScanner(this, this)
        bluetoothScanner?.startScanning()
    }

    override fun scanSuccess(device: BluetoothDevice, manufacturerData: ByteArray) {
        Log.d(TAG, "Device Scanned Successfully")
        // Each scan result builds a new BLEDevice and connects at once; the !! cannot fail because
        // the field was assigned on the line above.
        this.device = BLEDevice(this, device, manufacturerData)
        this.device!!.connect()
    }

    override fun scanFailed(errorCode: Int) {
        Log.d(TAG, "Scan Failed: $errorCode")
    }

    override fun connectSuccess() {
        deviceConnectCallback?.connectSuccess()
    }

    override fun connectFailed() {
        deviceConnectCallback?.connectFailed()
    }

    override fun bleDeviceDisconnected() {
        deviceConnectCallback?.bleDeviceDisconnected()
        // Cancels the Wi-Fi list request so it does not keep working against a link that is gone.
        wifiStatusCheckJob?.cancel()
    }

    override fun updateBLEState(state: String) {
        deviceConnectCallback?.updateBLEState(state)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closing the activity disconnects and disposes of the device.
        disConnectFromBLE()
    }

    fun disConnectFromBLE() {
        device?.disconnect()
        device?.dispose()
    }

    fun getWiFiList(wiFiDeviceScanResultCallback: WiFiDeviceScanResultCallback) {
        wifiStatusCheckJob = lifecycleScope.launch(Dispatchers.IO) {
            device?.sendCommand("wifiscan clear 6") { responseData, message ->
                Log.d(TAG, "$message: Wi-Fi List: $responseData")
                // A null parser or a null or empty list is reported as onNoWifiDevicesFound.
                val wifiNetworks = device!!.bleCommandHelper?.parseWifiList(responseData)
                if (wifiNetworks.isNullOrEmpty()) {
                    wiFiDeviceScanResultCallback.onNoWifiDevicesFound()
                } else {
                    wiFiDeviceScanResultCallback.onSuccess(DeviceWifiListModel(wifiNetworks))
                }
            }
        }
    }

    fun connectToWifi(
        ssid: String,
        password: String,
        wifiDeviceConnectionCallback: WifiDeviceConnectionCallback
    ) {
        // Sends the Wi-Fi credentials to the device as a ble_wificonfig command
        this.wifiDeviceConnectionCallback = wifiDeviceConnectionCallback
        lifecycleScope.launch(Dispatchers.IO) {
            // Fixed values for wifimode, wifisec and wificipher; the final %s is filled with an
            // empty string. For ssid Home and psk abc the command is: ble_wificonfig ssid "Home"
            // psk "abc" wifisec 3 wifimode "gn" wificipher 8
            val wifiMode = "gn"
            val wifiSecurity = "3"
            val wiFiCpher = "8"
            val command =
                String.format(
                    "ble_wificonfig ssid \"%s\" psk \"%s\" wifisec %s wifimode \"$wifiMode\" wificipher %s%s",
                    ssid,
                    password,
                    wifiSecurity,
                    wiFiCpher,
                    ""
                )
            device?.sendCommand(command) { responseData, message ->
                Log.d(TAG, "$message: Wi-Fi Connect Status: $responseData")
                // Only a response containing status="OK" counts as success, and only then does
                // status polling begin.
                if (responseData.contains("status=\"OK\"")) {
                    wifiDeviceConnectionCallback.credentialsShareSuccess()
                    getWifiConnectionStatus()
                } else {
                    wifiDeviceConnectionCallback.credentialsShareFailed()
                }
            }
        }
    }

    // Polls the device's Wi-Fi status every 3 seconds until it reports "state = up"
    fun getWifiConnectionStatus() {
        lifecycleScope.launch(Dispatchers.IO) {
            statusRetryCounter = 0
            // Makes at most 20 checks with 3 s waits in between, so 19 waits of about 57 s in
            // total. On the 20th miss the counter reaches 20, and the timeout is reported without
            // a further wait.
            repeat(20) {
                if ( statusWifiCheck().contains("state = up") ) {
                     FDL.d("wifistatus","state = up")
                    wifiDeviceConnectionCallback?.wifiConnectionSuccess()
                    // After success the BLE session is closed, and the early return stops the
                    // remaining checks.
                    disConnectFromBLE()
                   return@launch
                } else {
                    statusRetryCounter++
                    if (statusRetryCounter >= 20) {
                        wifiDeviceConnectionCallback?.wifiConnectionFailed("Connection Timeout")
                    } else {
                        delay(3000)
                    }
                }
            }
        }
    }

     // Sends the status command and returns the last status stored by its response handler
     fun statusWifiCheck(): String {
         runBlocking(Dispatchers.IO){
             // The handler reduces the response to "state = up" or "down", so the caller's
             // contains check matches only the up case.
             device?.sendCommand("wifistatus") { responseData, _ ->
                 statusWifiCheck = if (responseData.contains("state = up")) {
                     "state = up"
                 } else {
                     "down"
                 }

             }
         }

       return statusWifiCheck
    }

    companion object {
        /**
         * Tag used for every Log call in this class.
         */
        const val TAG = "BLEBaseActivity"
    }
}
