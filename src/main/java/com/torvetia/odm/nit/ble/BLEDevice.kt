/*
 * Wraps one Bluetooth LE peripheral. It removes any old bond and opens a GATT connection, then
 * waits until the device is bonded and the four required services have been found. At that point
 * it hands the wrapped services to the command and pairing helpers, and relays text responses back
 * to the caller. BLEGattCallback feeds platform events into the NanoGattCallback methods here,
 * while a registered bond-state receiver tracks pairing. Whichever of service filtering and
 * bonding finishes second runs the ready step, once per connection, guarded by
 * bondAndServicesDiscovered. Call connect before sendCommand, and call dispose when finished so
 * the receiver and the GATT handle are released.
 */
package com.torvetia.odm.nit.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.torvetia.odm.nit.ble.interfaces.DeviceConnectCallback
import com.torvetia.odm.nit.ble.interfaces.IBLEService
import java.util.UUID

class BLEDevice(private val context: Context, val btDevice: BluetoothDevice, val manufacturerData: ByteArray) : NanoGattCallback {

    /**
     * Response sink installed by sendCommand and called with (text, tag) pairs; because it is
     * lateinit, sendCommand must have run before any data arrives on the receive characteristic,
     * or reading it throws.
     */
    private lateinit var responseData: (String, String) -> Unit
    val EventServiceId: UUID = UUID.fromString("8D53DC1D-1DB7-4CD3-868B-8A527460AA84")
    val ArmsServiceId: UUID = UUID.fromString("B3B36901-50D3-4044-808D-50835B13A6CD")
    /**
     * Reading the platform name needs the connect permission; without it the getter returns an
     * empty string.
     */
    val name: String?
        get() = when (Utils.checkConnectPermission(context)) {
            true -> btDevice.name
            else -> ""
        }
    private var gatt: BluetoothGatt? = null
    /**
     * Set once the four required services are filtered and wrapped; connectGatt clears it so each
     * new connection rediscovers them.
     */
    private var serviceDiscovered = false
    private var bondAndServicesDiscovered = false
    private val services: MutableList<IBLEService> = mutableListOf()
    /**
     * Last bond state seen by bondReceiver; onServices reads it to decide whether bonding has
     * already finished.
     */
    private var bondStatus = BluetoothDevice.BOND_NONE
    private var deviceConnectCallback: DeviceConnectCallback? = null
    /**
     * Standard Client Characteristic Configuration Descriptor; writing it tells the peripheral to
     * start or stop sending notifications.
     */
    private val characteristicUpdateDescriptorId: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    /**
     * Routes platform GATT events back into this object's NanoGattCallback methods.
     */
    private var myBluetoothGattCallback: BLEGattCallback = BLEGattCallback(context, this)
    var bleCommandHelper: BLECommandHelper? = null

    /**
     * Only broadcasts for this device's address are used; if BOND_BONDED arrives after services
     * were filtered, setup completes here, otherwise onServices completes it later.
     */
    private val bondReceiver = object: BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            if (intent == null || intent.action != BluetoothDevice.ACTION_BOND_STATE_CHANGED) return

            Log.d(TAG, "Bond State Change")

            val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
            if (device == null || device.address != btDevice.address) return
            val state: Int = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0)
            Log.i(TAG, "Device ${device.address} bond state changed: $state")
            bondStatus = state

            if (state == BluetoothDevice.BOND_BONDED && !bondAndServicesDiscovered && serviceDiscovered) {
                bondAndServicesDiscovered = true
                onBondSuccessAndServicesDiscovered()
            }
        }
    }

    companion object {
        const val TAG = "BLE Device"
        const val CommandChunkSize = 18
        const val MaxChunkTries = 3
    }

    init {
        // Connect and disconnect events reach the caller only when the context implements
        // DeviceConnectCallback; otherwise they are dropped.
        if (context is DeviceConnectCallback) {
            this.deviceConnectCallback = context
        }
        // The receiver stays registered until dispose runs, so each instance needs exactly one
        // dispose call; a second call makes unregisterReceiver throw.
        ContextCompat.registerReceiver(context, bondReceiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED), ContextCompat.RECEIVER_EXPORTED)
    }

    fun dispose() {
        context.unregisterReceiver(bondReceiver)
        if (Utils.checkConnectPermission(context)) {
            this.gatt?.close()
            this.gatt = null
        }
    }

    fun disconnect() {
        try {
            if (Utils.checkConnectPermission(context)) {
                this.gatt?.disconnect()
            }
        } catch (error: Exception) {
            Log.e("", "Cannot disconnect from ${btDevice.address}: ${error.message}")
        }
    }

    fun connect(): Boolean {
        // The old bond is removed first so pairing starts fresh; removeBond's result is ignored
        // and the connection goes ahead either way.
        removeBond()
        Log.d(TAG, "removeBond() || connectGatt()")
        return connectGatt()
    }

    private fun connectGatt(): Boolean {
        return try {
            if (!Utils.checkConnectPermission(context)) return false
            // Clearing these flags lets the ready step fire again for the new connection.
            serviceDiscovered = false
            bondAndServicesDiscovered = false
            services.clear()
            Log.d(TAG, "btDevice connectGatt")
            // Any earlier handle is closed first so only one GATT client is held per object;
            // autoConnect false asks for a direct connection attempt.
            this.gatt?.close()
            this.gatt = btDevice.connectGatt(context, false, myBluetoothGattCallback)
            true
        } catch (error: Exception) {
            Log.e("", "Cannot connect to ${btDevice.address}: ${error.message}")
            false
        }
    }

    private fun removeBond(): Boolean {
        var result = false
        try {
            // removeBond is a hidden BluetoothDevice method reached through reflection; a
            // non-Boolean result or any exception leaves the result false.
            val bondFinished =btDevice.javaClass.getMethod("removeBond").invoke(btDevice)
            if(bondFinished is Boolean) result = bondFinished
        } catch (error: Exception) {
            Log.e("", "Cannot remove bonded device: ${error.message}")
        }
        return result
    }

    fun writeCharacteristic(ch: BluetoothGattCharacteristic, data: ByteArray): Boolean {
        var result = false
        if (Utils.checkConnectPermission(context)) {
            this.gatt?.let {
                // From API 33 the write call takes the data and returns a status code, compared
                // here with GATT_SUCCESS; earlier versions store the value on the characteristic
                // and return a Boolean. In both cases true only means the request was accepted.
                result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    gatt?.writeCharacteristic(ch, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS
                } else {
                    ch.setValue(data)
                    gatt!!.writeCharacteristic(ch)
                }
            }
        }
        return result
    }

    fun readCharacteristic(ch: BluetoothGattCharacteristic): Boolean {
        if (this.gatt == null) return false
        if (!Utils.checkConnectPermission(context)) return false
        return gatt!!.readCharacteristic(ch)
    }

    fun subscribeForGattNotification(ch: BluetoothGattCharacteristic): Boolean {
        if (this.gatt == null) {
            Log.w("GATT is not connected", "subscription failed")
            return false
        }
        val descriptor = ch.getDescriptor(characteristicUpdateDescriptorId)
        if (descriptor == null) {
            Log.w("No descriptor", "subscription failed")
            return false
        }
        try {
            if (!Utils.checkConnectPermission(context)) return false
            // Notifications need both the local flag and the descriptor write; a false from either
            // step is turned into an exception and the method returns false.
            if (gatt!!.setCharacteristicNotification(ch, true) == false) {
                throw Exception("BLE: Cannot set characteristic notification")
            }
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            if (gatt!!.writeDescriptor(descriptor) == false) {
                throw Exception("BLE: Cannot write descriptor")
            }
            Log.i("", "Subscribed successfully")
            return true
        } catch (error: Exception) {
            return false
        }
    }

    fun unsubscribeForGattNotification(ch: BluetoothGattCharacteristic): Boolean {

        if (this.gatt == null) { return false }
        val descriptor = ch.getDescriptor(characteristicUpdateDescriptorId)
            ?: return false // silently fail

        try {
            if (!Utils.checkConnectPermission(context)) return false
            if (gatt!!.setCharacteristicNotification(ch, false) == false) {
                throw Exception("BLE: Cannot unset characteristic notification")
            }
            // Disabling mirrors subscribing in reverse: the local flag is cleared first, then
            // DISABLE_NOTIFICATION_VALUE is written to the descriptor.
            if (descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) == false) {
                throw Exception("BLE: Cannot unset descriptor value")
            }

            if (gatt!!.writeDescriptor(descriptor) == false) {
                throw Exception("BLE: Cannot write descriptor")
            }
        } catch (error: Exception) {
            Log.w("Cannot unsubscribe for characteristic change: {0}", error.toString())
            return false
        }

        return true
    }

    override fun onServices(gatt: BluetoothGatt, serviceList: List<BluetoothGattService>) {
        Log.d(TAG, "Bond Success - " + bondStatus)
        // Filter the services
        val filteredServices = serviceList.filter { service ->
            val requiredServiceUUIDs = listOf(EventServiceId, BLECommandHelper.commandServiceId,ArmsServiceId,BLEPairHelper.PinServiceId)
            requiredServiceUUIDs.contains(service.uuid)
        }
        // Setup needs exactly the four UUIDs listed above; with fewer, the method returns without
        // marking discovery, so a later onServices call can still complete it.
        if (filteredServices.size != 4) {
            Log.d(TAG, "All Services not available")
            return;
        }
        // Stops the services being wrapped and added twice if discovery is reported again.
        if (serviceDiscovered) return
        serviceDiscovered = true
        services.addAll(filteredServices.map { service ->
            val s = BLEService(this, service)
            s.discoverCharacteristics()
            s.characteristics.onEach { characteristic ->
                Log.d(TAG, "Characteristic: " + characteristic.id)
            }
            s
        })

        Log.d(TAG, "Services Filtered")

        // If the bond is not yet reported, bondReceiver runs the ready step when BOND_BONDED
        // arrives.
        if (bondStatus == BluetoothDevice.BOND_BONDED && !bondAndServicesDiscovered) {
            bondAndServicesDiscovered = true
            onBondSuccessAndServicesDiscovered()
        } else {
            Log.d(TAG, "Bond Pending - " + bondStatus)
        }
    }


    /**
     * Holds the incomplete tail of response text between notifications.
     */
    private var responseBuilder = StringBuilder()


    // This method will be called when data is received from the device
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
        // Only the command receive characteristic is handled; notifications from other
        // characteristics are ignored.
        when (characteristic.uuid) {
            BLECommandHelper.cmdSvcRxCharacteristicId -> {
                handleResponseData(value)
            }
        }
    }

    // Handle the received data
    private fun handleResponseData(value: ByteArray) {
        val response = String(value, Charsets.UTF_8)

        responseBuilder.append(response)

        // Check if responseBuilder contains the end condition and process
        var data = responseBuilder.toString()
        responseBuilder.clear()  // Clear after reading

        val endChar = "\r\n<END>\r\n"
        val firstTag = "wifi: up"
        val secondTag = "wifi: fail"

        var endIndex = data.indexOf(endChar)

        // Each pass cuts off one message ended by endChar. Example: a buffer of "A\r\n<END>\r\nB"
        // yields the message "A" and leaves "B" in responseBuilder to join the next notification.
        while (endIndex >= 0) {
            val completeMessage = data.substring(0, endIndex)

            // Extract relevant data
            if (completeMessage.contains(firstTag)) {
                // Messages containing a wifi status or "BO_call:" are sent tagged "BO_call:". The
                // same message, with removeWifiMsgPattern matches stripped, is then sent tagged
                // "Success" if any text remains, so one message can produce two callbacks.
                responseData(completeMessage, "BO_call:")
            } else if (completeMessage.contains(secondTag)) {
                responseData(completeMessage, "BO_call:")
            } else if (completeMessage.contains("BO_call:")) {
                responseData(completeMessage, "BO_call:")
            }

            val processedMessage = completeMessage
                .replace(Regex(BLECommandHelper.removeWifiMsgPattern), "")
                .replace("", "")
            if (processedMessage.isNotEmpty()) {
                // Notify the caller
                responseData(processedMessage, "Success")

            }

            // Skip past the separator
            data = data.substring(endIndex + 9)
            endIndex = data.indexOf(endChar)
        }

        // Append any remaining data that doesn't form a complete message
        responseBuilder.append(data)
    }

    private fun onBondSuccessAndServicesDiscovered() {

        // bleCommandHelper is created only after connectSuccess returns.
        deviceConnectCallback?.connectSuccess()
        bleCommandHelper = BLECommandHelper(this, services)
        val bleDevicePairHelper = BLEPairHelper(this, services)
        bleDevicePairHelper.pairDevice()
    }

    /**
     * Returns false until setup has finished; true means the command was passed to the helper, not
     * that it was delivered. Each call replaces the previous sink, so only the latest callback
     * receives responses.
     */
    fun sendCommand(command: String,     responseData: (String, String) -> Unit): Boolean {
        if (bondAndServicesDiscovered) {
            this.responseData = responseData
            bleCommandHelper?.sendCommand(command)
            return true
        } else {
            Log.d(TAG, "bondAndServicesDiscovered: false")
            return false
        }
    }

    /**
     * Reached when BLEGattCallback sees STATE_DISCONNECTED; the flags are not reset here, because
     * connectGatt resets them on the next connect.
     */
    override fun onBLEConnectionDisconnected() {
        deviceConnectCallback?.bleDeviceDisconnected()
    }
}
