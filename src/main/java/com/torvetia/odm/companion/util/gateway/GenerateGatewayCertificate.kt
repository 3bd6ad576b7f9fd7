/*
 * Fetches a gateway client certificate from the backend and combines it with install and household
 * details into a GatewayConfig, which it stores as a preference. generateCertificateFromBackEnd
 * runs the request on a background coroutine. On success it passes the certificate, client key and
 * root cert to addPreferences, which builds the config, writes it and then hands it to callback.
 * Both steps run in GlobalScope, so callers return at once and learn of completion only through
 * callback, which must be set before the request finishes. A failed request produces no config and
 * no callback.
 */
package com.torvetia.odm.companion.util.gateway

import android.util.Log
import com.google.gson.Gson
import com.torvetia.odm.SingleApp
import com.torvetia.odm.companion.data.local.sharedpref.SharedPref
import com.torvetia.odm.companion.model.api.APIResult
import com.torvetia.odm.companion.model.api.generatecertificate.CertificateData
import com.torvetia.odm.companion.model.api.generatecetificatefrombackend.GetCertificateRequest
import com.torvetia.odm.companion.model.api.householdprofile.HouseholdData
import com.torvetia.odm.companion.model.api.install.InstallDetails
import com.torvetia.odm.companion.model.db.PreferenceT
import com.torvetia.odm.companion.model.gateway.Device
import com.torvetia.odm.companion.model.gateway.GatewayConfig
import com.torvetia.odm.companion.repository.CertificateRepository
import com.torvetia.odm.companion.repository.PreferencesRepository
import com.torvetia.odm.companion.util.NCAConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.internal.toImmutableList
import java.util.Date

class GenerateGatewayCertificate(
    private val certificateRepository: CertificateRepository,
    internal val preferencesRepository: PreferencesRepository
) {

    /**
     * Invoked on the IO coroutine after the config row is written, with the same GatewayConfig
     * that was stored; if left null, the config is only saved.
     */
    var callback: (suspend (GatewayConfig) -> Unit)? = null

    /**
     * Returns immediately and delivers its result later through addPreferences and callback. The
     * household and panelist ids come from SharedPref rather than the arguments, defaulting to ""
     * and "-1" when unset.
     */
    fun generateCertificateFromBackEnd(
        installDetails: InstallDetails,
        householdData: HouseholdData,
        idToken: String
    ) {
        GlobalScope.launch(Dispatchers.IO) {
            certificateRepository.generateCertificateFromBackend(
                url = NCAConfig.certificateAPI(),
                generateCertificateRequest = GetCertificateRequest(
                    gatewayId = installDetails.gatewayId,
                    householdId = SharedPref.read(
                        "household_id",
                        ""
                    )!!,
                    panelistId = SharedPref.read(
                        "panelist_id",
                        "-1"
                    )!!
                ),
                token = idToken
            ).collect {

                // Each emission of the flow is checked, and only a SUCCESS result has its body
                // used to build the config.
                if (it.status == APIResult.Status.SUCCESS) {
                    Log.i("WebViewViewModel Cert", it.data!!.body.deviceCert)
                    addPreferences(
                        installDetails = installDetails,
                        householdData = householdData,
                        certificateData = CertificateData(
                            deviceCert = it.data!!.body.deviceCert,
                            renewWindow = it.data!!.body.renewWindow
                        ),
                        generatedPrivateKey = it.data!!.body.clientKey,
                        rootCert = it.data!!.body.rootCert
                    )
                } else {
                    // For any other status, the result's metaData, if present, is forwarded to
                    // SingleApp.echoCall with its own httpUrl; nothing is stored and callback is
                    // not called.
                    it.metaData?.let {
                        SingleApp.echoCall?.callForAPI(
                            url = it.httpUrl,
                            apiCalls = listOf(it)
                        )
                    }
                }
            }
        }
    }

    /**
     * Takes certificate material that is already in hand and does not contact the backend, so it
     * can be called directly with values obtained elsewhere.
     */
    internal fun addPreferences(
        certificateData: CertificateData,
        installDetails: InstallDetails,
        householdData: HouseholdData,
        generatedPrivateKey: String,
        rootCert: String
    ) {
        GlobalScope.launch(Dispatchers.IO) {
            val gson = Gson()
            // Broker, gateway and network settings come from installDetails, certificate material
            // comes from the arguments, and householdData supplies one Device per panelist.
            val gwConfig = GatewayConfig(
                appKeyList = installDetails.appKeys,
                brokerHost = installDetails.brokerHost,
                brokerPort = installDetails.brokerPortNo,
                clientCert = certificateData.deviceCert,
                clientKey = generatedPrivateKey,
                deviceList = householdData.panelists.map {
                    Device(
                        deviceAddress = it.meshAddress,
                        deviceId = it.deviceId,
                        deviceKey = it.deviceKey,
                        deviceKeyTime = it.deviceTime,
                        false
                    )
                }.toImmutableList(),
                gatewayId = installDetails.gatewayId,
                householdId = SharedPref.read(
                    "household_id",
                    ""
                ),
                keepAlive = installDetails.keepAlive,
                logLevel = 2,
                meshAddress = installDetails.gatewayAddress,
                networkKey = installDetails.networkKey,
                renewWindow = certificateData.renewWindow,
                rootCert = rootCert,
                companionAppConnectDelay = if (householdData.companionAppConnectDelay != 0) {
                    householdData.companionAppConnectDelay
                } else {
                    10
                }
            )
            // The single row is written with fixed key "GWConfig" and type 7, holding the config as
            // JSON.
            val result = preferencesRepository.addPreference(
                preferenceT = listOf(
                    PreferenceT(
                        keyU = "GWConfig",
                        type = 7,
                        value = gson.toJson(gwConfig),
                        createdDate = Date(),
                        updatedDate = Date(),
                        userId = SharedPref.read(
                            "panelist_id",
                            "-1"
                        )!!
                    )
                )
            )
            // The write status is only logged, and callback runs after the write whatever that
            // status is.
            Log.i("LoginViewModel", result.status.name)
            callback?.invoke(gwConfig)
        }
    }


}
