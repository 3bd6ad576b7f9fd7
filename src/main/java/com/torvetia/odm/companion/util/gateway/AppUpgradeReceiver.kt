/*
 * Runs the AppUpgrade migration for the app context whenever a broadcast arrives, passing a
 * callback that writes each message the migration reports to the debug log.
 */
package com.torvetia.odm.companion.util.gateway

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class AppUpgradeReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "AppUpgradeReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.v(TAG + ".onReceive", "intent - " + intent.flags)
        AppUpgrade(context).doAppUpgradeMigration { msg -> Log.d(TAG, "Migration: " + msg) }
    }
}
