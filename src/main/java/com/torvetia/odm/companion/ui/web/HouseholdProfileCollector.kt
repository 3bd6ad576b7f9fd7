/*
 * Handles household-profile results. On success the response body is stored as encrypted JSON
 * under "householdData". The ID token is then read from the stored auth data and used to request a
 * gateway certificate from the install details and the body. Non-success results are ignored.
 */
package com.torvetia.odm.companion.ui.web

import com.google.gson.Gson
import com.torvetia.odm.companion.data.local.sharedpref.SharedPref
import com.torvetia.odm.companion.model.api.APIResult
import com.torvetia.odm.companion.model.api.householdprofile.HouseholdProfileResponseModel
import com.torvetia.odm.companion.model.api.install.InstallDetails
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import nielsen.metersdk.fdl.FDL

internal class HouseholdProfileCollector(
    private val scope: CoroutineScope,
    private val viewModel: WebViewViewModel,
    private val installDetails: InstallDetails
) : FlowCollector<APIResult<HouseholdProfileResponseModel>> {
    override suspend fun emit(result: APIResult<HouseholdProfileResponseModel>) {

        if (result.status == APIResult.Status.SUCCESS) {
            // result.data is asserted non-null on success, so a success with null data throws
            // before anything is written.
            SharedPref.write("householdData", Gson().toJson(result.data!!.body), encrypt = true, commit = true)

            // The token comes from preferences, not from the request. A null auth record and a
            // null idToken both only log the same debug message and skip the certificate.
            val response = SharedPref.readAuthData()
            if (response != null) {
                response.idToken?.let { idToken ->
                    viewModel.generateGatewayCertificate.generateCertificateFromBackEnd(
                        installDetails, result.data.body, idToken
                    )
                } ?: run {
                    FDL.d(WebViewViewModel.TAG, "getHouseholdProfile: readAuthData null")
                }
            } else {
                FDL.d(WebViewViewModel.TAG, "getHouseholdProfile: readAuthData null")
            }
        }
    }
}
