package com.torvetia.odm.companion.ui.web

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.PowerManager
import android.provider.Settings

import com.torvetia.odm.SingleApp
import com.torvetia.odm.companion.data.local.sharedpref.SharedPref
import com.torvetia.odm.companion.extension.toTimeString
import com.torvetia.odm.companion.model.jsbridgemodel.inappsettings.SetInAppSettings
import com.torvetia.odm.companion.model.jsbridgemodel.inappsettings.SettingsData
import com.torvetia.odm.companion.model.jsbridgemodel.network.NetworkData
import com.torvetia.odm.companion.model.jsbridgemodel.network.SetNetworkStatus
import com.torvetia.odm.companion.model.jsbridgemodel.wearreminder.crud.fetch.FetchData
import com.torvetia.odm.companion.model.jsbridgemodel.wearreminder.crud.fetch.FetchWearReminders
import com.torvetia.odm.companion.model.jsbridgemodel.wearreminder.crud.fetch.Reminder
import com.torvetia.odm.companion.util.CommonMethods
import com.torvetia.odm.companion.util.wear_reminder.WearReminderUtil

import org.eclipse.paho.mqttsn.gateway.client.utils.Utils

/*
 * WebViewActivity's helpers besides the permission ones: system state changes, the theme and
 * language settings, the view model's states and the app-upgrade migration.
 */

fun WebViewActivity.powerSavingMode(): Boolean {
    val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
    return powerManager.isPowerSaveMode
}

fun WebViewActivity.navigateToLocationSetting() {
    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
}

/**
 * Bluetooth counts once it is fully on or off; the turning states are skipped.
 */
fun handleBluetoothStateChange(activity: WebViewActivity, intent: Intent) {
    when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
        BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_OFF -> postPermissionStatus(activity)
    }
}

fun handleLocationStateChange(activity: WebViewActivity) = postPermissionStatus(activity)

fun handlePowerSavingModeChange(activity: WebViewActivity) = postPermissionStatus(activity)

/**
 * Saves the permission statuses, posts them to the web app and starts the gateway when all allow
 * it. Before the home page has loaded nothing is posted: the page asks for the statuses itself.
 */
private fun postPermissionStatus(activity: WebViewActivity) {
    if (SharedPref.read("home_page_loaded", false)) activity.updatePermissionsStartGateway()
}

fun handleConnectivityChange(activity: WebViewActivity) {
    val status = if (Utils.isNetworkConnected(activity)) "connected" else "disconnected"
    val json = activity.gson.toJson(SetNetworkStatus("setNetworkStatus", NetworkData(status = status)))
    activity.callWebViewJS("postMessage", json) {}
}

/**
 * A system theme switch changes what a "system-default" theme resolves to.
 */
fun handleThemeChange(activity: WebViewActivity) = refreshThemeUi(activity)

fun isDarkTheme(activity: WebViewActivity): Boolean =
    (activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES

/**
 * Reads the saved theme and language again and posts them to the web app.
 */
fun refreshThemeUi(activity: WebViewActivity) = activity.getInAppSettings()

fun updateInAppSettingsUi(theme: String, language: String, activity: WebViewActivity) {
    val json = activity.gson.toJson(SetInAppSettings("setInAppSettings", SettingsData(theme, language)))
    activity.callWebViewJS("postMessage", json) {}
}

/**
 * A gateway config from a newly generated certificate starts the gateway, when the permissions
 * allow it. The empty initial state has no gateway id and is skipped.
 */
suspend fun collectGatewayConfig(activity: WebViewActivity) {
    activity.viewModel.uiStateGWConfig.collect { config ->
        if (!config.gatewayId.isNullOrEmpty()) {
            activity.updatePermissionsStartGateway(saveInDB = false, sendToWeb = false)
        }
    }
}

/**
 * Once the web login is stored, the device is installed and the household profile is fetched,
 * which generates the gateway certificate.
 */
suspend fun collectWebAuthUpdate(activity: WebViewActivity) {
    activity.viewModel.uiStateWebAuthUpdate.collect { token ->
        if (token != null) {
            activity.viewModel.getFCMToken((activity.application as SingleApp).applicationID)
        }
    }
}

/**
 * Schedules the reminders' alarms again and posts the reminders to the web app.
 */
suspend fun collectWearReminders(activity: WebViewActivity) {
    activity.viewModel.uiStateReminders.collect { state ->
        val reminders = state ?: return@collect
        WearReminderUtil.setWearReminders(activity, reminders)
        val data = FetchData(
            activity.getNotificationStatus(),
            SharedPref.read("wear_reminder_status", true),
            reminders.wearReminders.map {
                Reminder(
                    CommonMethods.findDaysByInteger(it.daysEnabledMask),
                    it.id.toString(),
                    CommonMethods.getDateFromOffsetMinutes(it.dayOffsetMins).toTimeString(),
                    it.name
                )
            }
        )
        val json = activity.gson.toJson(FetchWearReminders("setWearReminderDetails", data))
        activity.callWebViewJS("postMessage", json) {}
    }
}

/**
 * AppUpgrade's callback: once the old app's data is migrated, the web app gets the permission
 * status, the avatars and the notifications.
 */
fun appUpgradeMigrationCallback(activity: WebViewActivity): (String?) -> Unit = {
    activity.afterMigration()
}

/**
 * Runs once the web app has the permission status after a migration: hands it the migrated
 * sign-in, if any.
 */
fun afterMigrationPermissionStatus(activity: WebViewActivity): () -> Unit = {
    SharedPref.read("auth_token_data", null, true)?.let { activity.updateTokenOnAppUpgrade(it) }
}
