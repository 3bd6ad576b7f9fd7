/*
 * Computes a device's pairing PIN from its advertised data and writes it to a fixed characteristic
 * of a fixed service, then only logs whether the write reported success.
 */
package com.torvetia.odm.nit.ble

import android.util.Log
import com.torvetia.odm.nit.ble.interfaces.IBLEService
import java.util.UUID

class BLEPairHelper(private var bleDevice: BLEDevice, private var services: List<IBLEService>) {

    companion object {
        private const val TAG = "BLEPairHelper"
        val PinServiceId: UUID = UUID.fromString("02D351D3-1F21-2691-0C4B-058401CD40A4")
        val PinSvcTxCharacteristicId: UUID = UUID.fromString("071C725F-C9D6-F3BA-5B42-B99CAC61CF0D")
    }

    fun pairDevice() {
        val pinService = services.firstOrNull { it.id == PinServiceId }
        val pinTxCharacteristic = pinService?.characteristics?.firstOrNull { it.id == PinSvcTxCharacteristicId }
        val computedPin= Utils.calculatePin(bleDevice)
        val computedPinBytes = Utils.uIntToByteArrayBigEndian(computedPin.toUInt())
        // A missing service or characteristic leaves this null and counts as failure. For a
        // BLEService, the characteristics list stays empty until discoverCharacteristics has run.
        // The 4-byte buffer starts with the PIN's lowest byte.
        var isAuthenticated = pinTxCharacteristic?.write(computedPinBytes) == true
        if(isAuthenticated){
            Log.d(TAG, "Authenticated Successfully")
        } else {
            Log.d(TAG, "Authenticated Failed")
        }
    }

}
