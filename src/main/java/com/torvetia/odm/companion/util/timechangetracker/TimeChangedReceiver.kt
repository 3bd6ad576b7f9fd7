/*
 * Receives broadcasts registered for it and only writes each intent's action to the debug log,
 * keeping no state.
 */
package com.torvetia.odm.companion.util.timechangetracker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class TimeChangedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "time change ${intent.action}")
    }

    companion object {
        /**
         * Resolved once from the class's simple name.
         */
        private val TAG = TimeChangedReceiver::class.java.simpleName
    }
}
