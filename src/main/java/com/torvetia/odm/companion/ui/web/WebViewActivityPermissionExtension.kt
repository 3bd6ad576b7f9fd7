/*
 * Checks Android runtime permissions and device switches (Bluetooth, location, notifications,
 * exact alarms, battery optimization), asks for any that are missing, and records each outcome as
 * a Permission row holding appLevel and deviceLevel strings. Rows go through savePermission, which
 * stores them with viewModel.savePermissionStatus and then, by default, has
 * userActionForPermission post one JSON message per row to the page through callWebViewJS. Each
 * request helper either opens a system dialog or settings screen, or, when access is already held,
 * calls the matching ...Granted handler directly. Fine location therefore chains into background
 * location and then into a preciseLocation row. getPermissionsStatusAndSaveInDB takes a snapshot
 * of every check at once, while getPermissionStatusFromDB rebuilds the page's view from stored
 * rows plus live switch state.
 */
package com.torvetia.odm.companion.ui.web

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlarmManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.torvetia.mqcp.mqttsn_gateway.GatewayAdapter
import com.torvetia.odm.companion.data.local.sharedpref.SharedPref
import com.torvetia.odm.companion.model.api.install.InstallDetails
import com.torvetia.odm.companion.model.db.Permission
import com.torvetia.odm.companion.model.jsbridgemodel.permission.set_permission_status.Permissions
import com.torvetia.odm.companion.model.jsbridgemodel.permission.set_user_action_for_permission.PermissionStatus
import com.torvetia.odm.companion.model.jsbridgemodel.permission.set_user_action_for_permission.PermissionStatusData
import com.torvetia.odm.companion.model.jsbridgemodel.permission.set_user_action_for_permission.SetUserActionForPermission

import java.util.Date

import nielsen.metersdk.utilities.MeterSdkNames
import nielsen.metersdk.utilities.MeterSdkParams

//self permission

fun WebViewActivity.bluetoothConnectPermissionDenied() {
    // The adapter switch is read before the row is built, so a denied nearbyDevice row still
    // reports whether Bluetooth is "on" or "off".
    val bluetoothAdapterEnabled = bluetoothEnabled()
    Log.d("Permission", "denied")
    val permission = Permission(
        permissionName = "nearbyDevice",
        appLevel = "denied",
        deviceLevel = if (!bluetoothAdapterEnabled) "off" else "on",
        updatedDate = Date(),
        createdDate = Date()
    )
    // The empty completion lambda means nothing waits on the save; with the default sendToWeb the
    // row is still posted to the page after it is stored.
    savePermission(listOf(permission)) {

    }
}

fun WebViewActivity.accessFineLocationPermissionGranted() {
    Log.d("Permission", "granted")
    // No row is written here; the background step that follows writes the "location" row, either
    // now or once its permission dialog returns.
    accessBackgroundLocationPermission()
}

fun WebViewActivity.accessFineLocationPermissionDenied() {
    Log.d("Permission", "denied")
    val permission = Permission(
        permissionName = "location",
        appLevel = "denied",
        deviceLevel = if (!locationEnabled()) "off" else "on",
        updatedDate = Date(),
        createdDate = Date()
    )
    savePermission(listOf(permission)) {

    }
}

fun WebViewActivity.locationEnabled(): Boolean {
    // Only the GPS provider is tested, so a device with network location on but GPS off reports
    // "off" in every deviceLevel built from this.
    val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val locationEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    return  locationEnable

}

fun WebViewActivity.accessBackgroundLocationPermissionGranted() {
    Log.d("Permission", "granted")
    val permission = Permission(
        permissionName = "location",
        appLevel = "allowed",
        deviceLevel =  if (!locationEnabled()) "off" else "on",
        updatedDate = Date(),
        createdDate = Date()
    )
    savePermission(listOf(permission)) {

    }
    // After the background answer, precise location is recorded too, because it depends only on
    // whether fine location is held, not on background access.
    checkPreciseLocation()
}

fun WebViewActivity.accessBackgroundLocationPermissionDenied() {
    Log.d("Permission", "denied")
    // "partially" is the same word getPermissionsStatusAndSaveInDB uses when fine location is held
    // without background access.
    val permission = Permission(
        permissionName = "location",
        appLevel = "partially",
        deviceLevel = if (!locationEnabled()) "off" else "on",
        updatedDate = Date(),
        createdDate = Date()
    )
    savePermission(listOf(permission)) {

    }
    checkPreciseLocation()
}

fun WebViewActivity.checkPreciseLocation(){
    // ACCESS_FINE_LOCATION alone decides the outcome: held gives "allowed", and anything else,
    // such as a coarse-only grant, gives "denied". Both branches use deviceLevel "na".
    if (ContextCompat.checkSelfPermission( this,
            Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED
    ) {
    val permission = Permission(
    permissionName = "preciseLocation",
    appLevel = "denied",
    deviceLevel = "na",
    updatedDate = Date(),
    createdDate = Date()
    )
        savePermission(listOf(permission)) {

        }
    } else {
    val permission = Permission(
    permissionName = "preciseLocation",
    appLevel = "allowed",
    deviceLevel = "na",
    updatedDate = Date(),
    createdDate = Date()
    )
        savePermission(listOf(permission)) {

        }
        }
}

fun WebViewActivity.batteryOptPermissionGranted() {
    Log.d("Permission", "granted")
    // Battery optimization, alarms and notification rows always carry deviceLevel "na", since none
    // of them has a separate device switch checked here.
    val permission = Permission(
        permissionName = "batteryOptimization",
        appLevel = "allowed",
        deviceLevel =  "na",
        updatedDate = Date(),
        createdDate = Date()
    )
    savePermission(listOf(permission)) {

    }
}

fun WebViewActivity.batteryOptPermissionDeny() {
    Log.d("Permission", "granted")
    val permission = Permission(
        permissionName = "batteryOptimization",
        appLevel = "denied",
        deviceLevel =  "na",
        updatedDate = Date(),
        createdDate = Date()
    )
    savePermission(listOf(permission)) {

    }
}


fun WebViewActivity.alarmsAndRemindersPermissionGranted() {
    Log.d("Permission", "granted")
    val permission = Permission(
        permissionName = "alarmsAndReminders",
        appLevel = "allowed",
        deviceLevel =  "na",
        updatedDate = Date(),
        createdDate = Date()
    )
    savePermission(listOf(permission)) {

    }
}

fun WebViewActivity.alarmsAndRemindersPermissionDeny() {
    Log.d("Permission", "granted")
    val permission = Permission(
        permissionName = "alarmsAndReminders",
        appLevel = "denied",
        deviceLevel =  "na",
        updatedDate = Date(),
        createdDate = Date()
    )
    savePermission(listOf(permission)) {

    }
}

fun WebViewActivity.notificationPermissionGranted() {
    Log.d("Permission", "granted")
    val permission = Permission(
        permissionName = "notifications",
        appLevel = "allowed",
        deviceLevel =  "na",
        updatedDate = Date(),
        createdDate = Date()
    )
    savePermission(listOf(permission)) {

    }
}

fun WebViewActivity.notificationPermissionDenied() {
    Log.d("Permission", "denied")
    val permission = Permission(
        permissionName = "notifications",
        appLevel = "denied",
        deviceLevel =   "na",
        updatedDate = Date(),
        createdDate = Date()
    )
    savePermission(listOf(permission)) {

    }
}

//self permission end
////////////////////////////////////////////////////////////
// Permission start
////////////////////////////////////////////////////////////

fun WebViewActivity.accessFineLocationPermission() {
    // Fine and coarse go in one request because Android 12 and later ignore a fine-location
    // request that does not also name coarse. The answer reaches the activity's permission result
    // callback under request code 9912.
    if (!locationPermissionAllowed()) {
        val permissions = ArrayList<String>()
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        ActivityCompat.requestPermissions(this, permissions.toTypedArray(), 9912)
    } else {
        // With fine location already held, the dialog is skipped and control passes straight to
        // the background step.
        accessFineLocationPermissionGranted()
    }
}

fun WebViewActivity.accessBackgroundLocationPermission() {
    // Background location is a separate runtime permission only from Android 10 (Q); below that it
    // counts as granted and the "allowed" row is written at once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        if (!backgroundLocationPermissionAllowed()) {
            val permissions = ArrayList<String>()
            permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            // Background location is requested on its own, under code 9915, and only after fine
            // location has been handled by the caller chain.
            ActivityCompat.requestPermissions(this, permissions.toTypedArray(), 9915)
        } else {
            accessBackgroundLocationPermissionGranted()
        }
    } else {
        accessBackgroundLocationPermissionGranted()
    }
}

fun WebViewActivity.notificationPermission() {
    // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU). On those
    // releases a missing grant opens the dialog under code 991611 and writes no row yet. On older
    // releases the app's notification switch is read and a row is written immediately.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Request permission if not granted
            val permissions = ArrayList<String>()
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
            ActivityCompat.requestPermissions(this, permissions.toTypedArray(), 991611)
        }else{
            notificationPermissionGranted()
        }
    } else {
        // For Android versions below Tiramisu, use notification manager to check permission
        val notificationManager = NotificationManagerCompat.from(this)
        if (notificationManager.areNotificationsEnabled()) {
            notificationPermissionGranted()
        } else {
            // Notifications are disabled
            notificationPermissionDenied()
        }
    }
}


/**
 * Applies the same test as notificationPermission but never requests or saves anything. It
 * supplies the snapshot rows and the heartbeat preference.
 */
fun WebViewActivity.getNotificationStatus():Boolean{
    var status = false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED) {
            status = true
        }
    } else {
        // For Android versions below Tiramisu, use notification manager to check permission
        val notificationManager = NotificationManagerCompat.from(this)
        if (notificationManager.areNotificationsEnabled()) {
            status = true // Notifications are enabled
        }
    }
    return status
}

fun WebViewActivity.saveHeartBeatData() {
    // Stores current notification and gateway state in MeterSdkParams preferences.
    // GW_HEALTH_STATUS is derived from the same isGatewayServiceRunning flag: true gives
    // "running", false gives "notStarted".
    MeterSdkParams.getInstance()
        .putBoolPref(this,MeterSdkNames.getInstance().ARE_NOTIFICATIONS_ENABLED,
            getNotificationStatus()
        )
    MeterSdkParams.getInstance()
        .putBoolPref(this,
            MeterSdkNames.getInstance().GATEWAY_IS_ENABLED,
            GatewayAdapter.getInstance(this).isGatewayServiceRunning
        )
    MeterSdkParams.getInstance()
        .putStringPref(this,
            MeterSdkNames.getInstance().GW_HEALTH_STATUS,
            if(GatewayAdapter.getInstance(this).isGatewayServiceRunning) "running" else "notStarted"
        )
        // The install data is parsed with gson only when the SharedPref entry exists; when it is
        // absent, GATEWAY_ID is left untouched.
        val installDataJsonString: String? = SharedPref.read("InstallData", null, true)
        if (installDataJsonString != null) {
            val installDetails = gson.fromJson(installDataJsonString, InstallDetails::class.java)
            MeterSdkParams.getInstance().putBoolPref(
                this,
                MeterSdkNames.getInstance().GATEWAY_ID,
                installDetails.gatewayId
            )
        }
}

/**
 * BLUETOOTH_CONNECT and BLUETOOTH_SCAN are Android 12 (S) names. bluetoothAllowed returns true
 * below S, so the request branch runs only on S and later.
 */
@SuppressLint("InlinedApi")
fun WebViewActivity.bluetoothConnectPermission() {
    if (!bluetoothAllowed()) {
        val permissions = ArrayList<String>()
        permissions.add(Manifest.permission.BLUETOOTH_CONNECT)
        permissions.add(Manifest.permission.BLUETOOTH_SCAN)
        // Both Bluetooth permissions are asked in one dialog under code 9914, matching
        // bluetoothAllowed, which needs both.
        ActivityCompat.requestPermissions(this, permissions.toTypedArray(), 9914)

    } else {
        bluetoothConnectPermissionGranted()
    }
}

fun WebViewActivity.bluetoothConnectPermissionGranted() {
    Log.d("Bluetooth Permission", "granted")
    // A grant leads on to the adapter check, which decides which nearbyDevice row is written.
    bluetoothAdapterCheck()
}

fun WebViewActivity.bluetoothAdapterOn(){
    val permission = Permission(
        permissionName = "nearbyDevice",
        appLevel = "allowed",
        deviceLevel =  "on",
        updatedDate = Date(),
        createdDate = Date()
    )
    savePermission(listOf(permission)) {

    }
}

fun WebViewActivity.bluetoothAdapterOff(){
    val permission = Permission(
        permissionName = "nearbyDevice",
        appLevel = "denied",
        deviceLevel =  "off",
        updatedDate = Date(),
        createdDate = Date()
    )
    savePermission(listOf(permission)) {

    }
}

@SuppressLint("MissingPermission")
fun WebViewActivity.bluetoothAdapterCheck(){
    // Three outcomes: adapter on writes "allowed"/"on"; adapter off with permission opens the
    // system enable dialog under code 9911 and writes nothing yet; adapter off without permission
    // writes "denied"/"off".
    if (!bluetoothEnabled()) {
        if(bluetoothAllowed()){
            val intentBtEnabled = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(intentBtEnabled, 9911)
        }else{
            bluetoothAdapterOff()
        }
    } else {
        bluetoothAdapterOn()
    }
}

// Permission end
////////////////////////////////////////////////////////////
// Permission Alternate Method
////////////////////////////////////////////////////////////

fun WebViewActivity.bluetoothAllowed(): Boolean {
    // On S and later both CONNECT and SCAN must be granted. Below S these are install-time
    // permissions and count as granted.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.BLUETOOTH_SCAN
        ) == PackageManager.PERMISSION_GRANTED
    }else{
        true
    }
}

fun WebViewActivity.bluetoothEnabled(): Boolean {
    val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    val bluetoothAdapter = bluetoothManager.adapter
    return bluetoothAdapter.isEnabled
}

fun WebViewActivity.alarmsAndRemindersAllowed(): Boolean {
    // canScheduleExactAlarms exists only from S; earlier releases report true, since exact alarms
    // need no user grant there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
    return alarmManager.canScheduleExactAlarms()
    }
    return true
}

fun WebViewActivity.requestAlarmsAndRemindersPermission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // Opens this package's exact-alarm settings screen without awaiting a result, so the new
        // state is only seen when alarmsAndRemindersAllowed is checked again.
        startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:$packageName")))
    }
}

fun WebViewActivity.requestIgnoreBatteryOptPermission() {
    // Records in SharedPref that a battery-optimization request was made, before any screen opens.
    SharedPref.write("batteryOptRequest", true)
    val intent = Intent()
    val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
    // An app that is already exempt gets the general optimization list. Otherwise the per-app
    // request dialog opens, and that action needs the "package:" data URI naming this app.
    if (powerManager.isIgnoringBatteryOptimizations(packageName)) { //if you have already allowed the option
        intent.action = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
    } else {
        //pop-up for your app to allow disable battery optimization.
        intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS

        intent.data = Uri.parse("package:$packageName")
    }
    startActivity(intent)
}

fun WebViewActivity.navigateToPowerSaveMode() {
    startActivity(Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS))
}

fun WebViewActivity.isIgnoringBatteryOptimizations(): Boolean {
    val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
    return powerManager.isIgnoringBatteryOptimizations(packageName)
}

/**
 * Only fine location counts here, so a coarse-only grant yields false.
 */
fun WebViewActivity.locationPermissionAllowed() = (ContextCompat.checkSelfPermission(
    this,
    Manifest.permission.ACCESS_FINE_LOCATION
) == PackageManager.PERMISSION_GRANTED)

fun WebViewActivity.backgroundLocationPermissionAllowed(): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    } else {
        true
    }

/**
 * finalLocationPermissionStatus is "allowed" when fine and background are both held, "partially"
 * with fine only, and "denied" otherwise. For example, on Android 9 with fine granted, the
 * background check returns true, so the result is "allowed". The same value is reused for the
 * preciseLocation row.
 */
fun WebViewActivity.getPermissionsStatusAndSaveInDB(
    saveInDB: Boolean = true,
    sendToWeb: Boolean = true,
    response: (AllPermissionStatus) -> Unit
) {
    val isBluetoothEnabled = bluetoothEnabled()
    val isBluetoothAllowed = bluetoothAllowed()
    val finalLocationPermissionStatus = if (locationPermissionAllowed() && backgroundLocationPermissionAllowed())
                "allowed"
            else {
                if (locationPermissionAllowed())
                    "partially"
                else
                    "denied"
            }
    val isBackgroundLocAllowed = (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
    val permissionStatus = AllPermissionStatus(
        isBluetoothAllowed,
        isBluetoothEnabled,
        locationPermissionAllowed(),
        isBackgroundLocAllowed,
        backgroundLocationPermissionAllowed(),
        locationEnabled(),
        isIgnoringBatteryOptimizations(),
        powerSavingMode(),
        alarmsAndRemindersAllowed()
    )

    // With both flags false, the snapshot is returned at once and no rows are built, stored or
    // posted.
    if (!saveInDB && !sendToWeb) {
        response(permissionStatus)
    } else {
        // Six rows are built from live checks. batteryOptimization is "allowed" only when the app
        // is exempt and powerSavingMode() returns false.
        val list = arrayListOf(
            Permission(
                permissionName = "nearbyDevice",
                appLevel = if (isBluetoothAllowed) "allowed" else "denied",
                deviceLevel = if (isBluetoothEnabled) "on" else "off",
                updatedDate = Date(),
                createdDate = Date()
            ),
            Permission(
                permissionName = "location",
                appLevel = finalLocationPermissionStatus,
                deviceLevel = if (locationEnabled()) "on" else "off",
                updatedDate = Date(),
                createdDate = Date()
            ),
            Permission(
                permissionName = "preciseLocation",
                appLevel = finalLocationPermissionStatus,
                deviceLevel = "na",
                updatedDate = Date(),
                createdDate = Date()
            ),
            Permission(
                permissionName = "notifications",
                appLevel = if (getNotificationStatus()) "allowed" else "denied",
                deviceLevel = "na",
                updatedDate = Date(),
                createdDate = Date()
            ),
            Permission(
                permissionName = "alarmsAndReminders",
                appLevel = if (alarmsAndRemindersAllowed()) "allowed" else "denied",
                deviceLevel = "na",
                updatedDate = Date(),
                createdDate = Date()
            ),
            Permission(
                permissionName = "batteryOptimization",
                appLevel = if (isIgnoringBatteryOptimizations() && !powerSavingMode()) "allowed" else "denied",
                deviceLevel = "na",
                updatedDate = Date(),
                createdDate = Date()
            ),
        )
        // saveInDB stores the rows and then posts them if sendToWeb is set. With only sendToWeb
        // set, the rows are posted without storing. Either way, response fires after the last
        // completion.
        if (saveInDB) {
            savePermission(list, sendToWeb) {
                response(permissionStatus)
            }
        } else {
            //required to post updated status to web pages
            userActionForPermission(list) {
                response(permissionStatus)
            }
        }
    }
}

fun WebViewActivity.savePermission(
    permissions: List<Permission>,
    sendToWeb: Boolean = true,
    completed: () -> Unit
) {
    // Storing comes first and posting happens inside the save's completion, so the page only hears
    // about rows once the view model reports the save done.
    viewModel.savePermissionStatus(permissions) {
        if (sendToWeb) {
            userActionForPermission(permissions) {
                completed()
            }
        } else {
            completed()
        }
    }
}

fun WebViewActivity.userActionForPermission(permissions: List<Permission>, completed: () -> Unit) {
    // completed runs once the web side has answered for every permission
    var count = 0
    // Each row is sent separately, and the shared counter fires completed when the callbacks reach
    // permissions.size. With an empty list nothing is sent and completed is never called.
    for (permission in permissions) {
        setUserActionForPermission(permission.permissionName, permission.appLevel, permission.deviceLevel) {
            Log.d(WebViewActivity.TAG, "Permission Sent to Web")
            count++
            if (count == permissions.size) {
                Log.d(WebViewActivity.TAG, "All Permissions Sent to Web")
                completed()
            }
        }
    }
}

fun WebViewActivity.setUserActionForPermission(
    permissionName: String,
    appLevel: String,
    deviceLevel: String,
    response: (String) -> Unit
) {
    // Builds a nested command object: cmd "setUserActionForPermission", with data holding the OS
    // name, release string, permission name and an appLevel/deviceLevel status. It is serialized
    // with gson and passed to the page's "postMessage".
    val permissions = PermissionStatus(
            appLevel = appLevel,
            deviceLevel = deviceLevel
    )
    val permissionData = PermissionStatusData(
            os = "Android", osVersion = Build.VERSION.RELEASE,
            permissionName = permissionName,
            status = permissions
        )
    val result = SetUserActionForPermission(
        cmd = "setUserActionForPermission",
        data = permissionData
    )
    val jsonInString = gson.toJson(result)
    // The string handed back by callWebViewJS is forwarded unchanged to response.
    callWebViewJS("postMessage", jsonInString) {
        response(it)
    }
}

@SuppressLint("MissingPermission")
fun WebViewActivity.getPermissionStatusFromDB(): Permissions {
    val isBluetoothEnabled = bluetoothEnabled()
    val permissionList = viewModel.getPermissionStatus().data

    val bluetoothPermissionStatus = permissionList?.find { it.permissionName == "nearbyDevice" }?.appLevel ?: "undetermined"
    val locationPermissionStatus = permissionList?.find { it.permissionName == "location" }?.appLevel ?: "undetermined"
    val preciseLocationPermissionStatus = permissionList?.find { it.permissionName == "preciseLocation" }?.appLevel ?: "undetermined"
    val notificationPermissionStatus = permissionList?.find { it.permissionName == "notifications" }?.appLevel ?: "undetermined"
    val batteryOptPermissionStatus = permissionList?.find { it.permissionName == "batteryOptimization" }?.appLevel ?: "undetermined"

    val bluetoothAdapterStatus = if (isBluetoothEnabled) "on" else "off"
    val gpsStatus = if (!locationEnabled()) "off" else "on"

    val permission = Permissions(
        bluetooth = PermissionStatus(bluetoothPermissionStatus, bluetoothAdapterStatus),
        location = PermissionStatus(locationPermissionStatus, gpsStatus),
        preciseLocation = PermissionStatus(preciseLocationPermissionStatus, "na"),
        notifications = PermissionStatus(notificationPermissionStatus,"na"),
        batteryOptimization = PermissionStatus(batteryOptPermissionStatus, "na")
    )

    // Older releases have no runtime permission for these, so they count as allowed
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        // Below TIRAMISU this overrides whatever the stored notifications row said.
        permission.notifications.appLevel = "allowed"
    }

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        // Below S the Bluetooth appLevel is forced to "allowed", and enable() is also called on
        // the default adapter. The MissingPermission suppression above covers that call.
        permission.bluetooth.appLevel = "allowed"
        BluetoothAdapter.getDefaultAdapter().enable()
    }

    return permission
}

fun WebViewActivity.locationPermissionAppSettings(): String {
    // Coarse plus background gives "Allow all the time", or its approximate-accuracy variant when
    // fine is missing. Without background, fine gives "Allow only when using the app", and
    // anything else gives "Not allow". For example, on Android 10 with fine and coarse granted,
    // background denied and GPS off, the result is "Allow only when using the app, Service
    // disabled".
    val finalLocationAppStatus = if (ContextCompat.checkSelfPermission( this,
            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && backgroundLocationPermissionAllowed()) {
        if (locationPermissionAllowed()) {
            "Allow all the time"
        } else {
            "Allow all the time (approximate accuracy)"
        }
    } else if (locationPermissionAllowed()) "Allow only when using the app"
    else "Not allow"

    val finalLocationSystemStatus = if (locationEnabled()) "Service enabled" else "Service disabled"
    return "$finalLocationAppStatus, $finalLocationSystemStatus"
}
