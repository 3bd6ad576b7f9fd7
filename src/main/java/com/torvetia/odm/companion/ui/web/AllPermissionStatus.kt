/*
 * Holds a snapshot of nine permission and device-setting flags as one immutable value.
 */
package com.torvetia.odm.companion.ui.web

data class AllPermissionStatus(
    val bluetoothPermissionStatus: Boolean,
    val bluetoothAdapterStatus: Boolean,
    val locationFinePermissionStatus: Boolean,
    val locationCoarsePermissionStatus: Boolean,
    val locationBackgroundPermissionStatus: Boolean,
    val locationEnable: Boolean,
    val ignoreBatteryOptPermissionStatus: Boolean,
    val powerSavingMode: Boolean,
    val alarmsAndReminders: Boolean,
) {
    /**
     * True only when all six Bluetooth and location flags are true; the battery optimisation,
     * power saving and alarms flags do not affect the result.
     */
    fun checkAll(): Boolean {
        return bluetoothPermissionStatus && bluetoothAdapterStatus &&
                locationFinePermissionStatus && locationCoarsePermissionStatus &&
                locationBackgroundPermissionStatus && locationEnable
    }
}
