/*
 * Handles the renewal alarm by rebuilding the stored install and household details, requesting a
 * new certificate, and applying the resulting gateway configuration through the GatewayAdapter
 * bridge. It also schedules the next renewal, so each successful run keeps the cycle going.
 */
package com.torvetia.odm.companion.util.gateway

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.gson.Gson
import com.torvetia.mqcp.mqttsn_gateway.GatewayAdapter
import com.torvetia.odm.SingleApp
import com.torvetia.odm.companion.data.local.sharedpref.SharedPref
import com.torvetia.odm.companion.model.api.householdprofile.HouseholdData
import com.torvetia.odm.companion.model.api.install.InstallDetails
import nielsen.metersdk.fdl.FDL

class RenewGatewayCertificateBroadcast : BroadcastReceiver() {

    companion object {
        private const val TAG = "RenewGatewayCertificateBroadcast"
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.i(TAG, "Renew Gateway Certificate Broadcast Called")
        // Both stored JSON strings must be present and non-empty; otherwise the receiver returns
        // without renewing or scheduling another alarm.
        val installData = SharedPref.read("InstallData", "", true) ?: return
        if (installData.isEmpty()) {
            return
        }
        val householdData = SharedPref.read("householdData", "", true) ?: return
        if (householdData.isEmpty()) {
            return
        }
        val generateGatewayCertificate = GenerateGatewayCertificate(
            certificateRepository = (context.applicationContext as SingleApp).certificateRepository,
            preferencesRepository = (context.applicationContext as SingleApp).preferencesRepository
        )
        val gson = Gson()
        val installDetails: InstallDetails = gson.fromJson(installData, InstallDetails::class.java)
        val houseHoldData: HouseholdData = gson.fromJson(householdData, HouseholdData::class.java)
        // Set before the request starts so that addPreferences finds it. It re-serializes the
        // stored GatewayConfig to JSON and passes it to initializeGWWithConfig.
        generateGatewayCertificate.callback = {
            val gwConfig = gson.toJson(it)
            GatewayAdapter.getInstanceBridge(
                context
            ).initializeGWWithConfig(gwConfig)
            Log.i(TAG, "Gateway Config applied")
            FDL.d(TAG, "Gateway Configured")
        }
        // Without an idToken, no certificate is requested and no next alarm is set, so renewal
        // stops until addAlarm is called again.
        val authData = SharedPref.readAuthData()?.idToken
        if (authData != null) {
            generateGatewayCertificate.generateCertificateFromBackEnd(
                installDetails = installDetails,
                householdData = houseHoldData,
                idToken = authData
            )
            // The next alarm is scheduled straight away, before the asynchronous request completes
            // and whether or not it succeeds.
            RenewGatewayCertificateAlarmUtil.addAlarm(
                context,
                RenewGatewayCertificateAlarmUtil.ALARM_ID
            )
            return
        }
        FDL.d(TAG, "generateCertificateFromBackEnd: readAuthData null")
    }
}
