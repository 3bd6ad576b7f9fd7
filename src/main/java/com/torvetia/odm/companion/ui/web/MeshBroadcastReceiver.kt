package com.torvetia.odm.companion.ui.web

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import nielsen.metersdk.fdl.FDL

/**
 * Receives the gateway's local broadcasts about the mesh: a finder configuration applied
 * (DEVICE_UPDATE) and a meter node authorized or denied by the back end. The companion screen has
 * nothing to show for them, so they are logged. Utils.createIntentFilters gives their actions.
 */
class MeshBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        FDL.d(TAG, "Mesh event: ${intent.action} ${intent.getStringExtra("EXTRA_DEVICE").orEmpty()}")
    }

    companion object {
        private const val TAG = "MeshBroadcastReceiver"
    }
}
