package com.torvetia.odm.companion.util.gateway

import android.content.Context
import com.google.gson.Gson
import com.torvetia.mqcp.mqttsn_gateway.GatewayAdapter
import com.torvetia.odm.SingleApp
import com.torvetia.odm.companion.data.local.sharedpref.SharedPref
import com.torvetia.odm.companion.data.local.sqlite.OfflineCacheDBHelper
import com.torvetia.odm.companion.data.local.sqlite.SettingsDBHelper
import com.torvetia.odm.companion.data.migration.XamarinMigration
import com.torvetia.odm.companion.util.CommonMethods
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import nielsen.metersdk.fdl.FDL

/**
 * Imports the legacy app's data once after the upgrade: its secure storage (the tokens, kept as
 * "auth_token_data"), offline cache and settings (the gateway configuration, handed to the
 * gateway). It then marks the app migrated and calls back with a message on how it went.
 */
class AppUpgrade(private val context: Context) {

    companion object {
        private const val TAG = "AppUpgrade"
        private val lock = Mutex()
    }

    fun doAppUpgradeMigration(callback: (String) -> Unit) {
        GlobalScope.launch(Dispatchers.IO) {
            // The receivers and the web screen may start it at once; only the first one migrates.
            val message = lock.withLock {
                if (CommonMethods.appMigrated(context)) return@withLock "Already migrated"
                val result = try {
                    migrate()
                    "Migration done"
                } catch (e: Exception) {
                    FDL.d(TAG, "Migration failed: $e")
                    "Migration failed: ${e.message}"
                }
                SharedPref.write("app_migrated", true)
                result
            }
            callback(message)
        }
    }

    private suspend fun migrate() {
        val app = context.applicationContext as SingleApp
        val gson = Gson()
        val migration = XamarinMigration(
            app.appUserRepository,
            app.localAvatarRepository,
            app.preferencesRepository,
            app.wearRemindersRepository,
            app.notificationsRepository,
            context.getSharedPreferences(XamarinMigration.ALIAS, Context.MODE_PRIVATE)
        )
        // The secure storage holds the key of the legacy databases' encrypted values, so it goes first;
        // without it the rest is still migrated.
        val token = try {
            migration.secureStorageMigration()
        } catch (e: Exception) {
            FDL.d(TAG, "Secure storage not migrated: $e")
            null
        }
        token?.let { SharedPref.write("auth_token_data", gson.toJson(it), encrypt = true, commit = true) }
        OfflineCacheDBHelper(context).use { migration.migrateOfflineCacheData(it) }
        val gatewayConfig = SettingsDBHelper(context).use { migration.migrateSettingsData(it) }
        gatewayConfig?.let {
            GatewayAdapter.getInstanceBridge(context).initializeGWWithConfig(gson.toJson(it))
        }
    }
}
