/*
 * Works as a function taking an UpdateToken. It calls the install API with the held application ID
 * and the token's ID token. On a non-null InstallDetails it saves the connect delay and requests
 * the household profile with the same token.
 */
package com.torvetia.odm.companion.ui.web

import android.util.Log
import com.torvetia.odm.companion.data.local.sharedpref.SharedPref
import com.torvetia.odm.companion.model.api.install.InstallDetails
import com.torvetia.odm.companion.model.jsbridgemodel.auth.update.UpdateToken
import nielsen.metersdk.fdl.FDL

internal class FcmTokenCallback(
    private val viewModel: WebViewViewModel,
    private val applicationId: String
) : (UpdateToken) -> Unit {

    override fun invoke(authData: UpdateToken) {

        FDL.d(WebViewViewModel.TAG, "getPreferences1->callInstall")

        viewModel.callInstall(
            applicationID = applicationId,
            authentication = authData.idToken,
            callback = { r: InstallDetails? ->

                if (r != null) {

                    Log.d(WebViewViewModel.TAG, "Install API success")

                    // A missing companionAppConnectDelay is stored as 10, and a null install
                    // result skips both steps.
                    SharedPref.write("companionAppConnectDelay", r.companionAppConnectDelay ?: 10)
                    viewModel.getHouseholdProfile(r, authData.idToken)
                }
            }
        )
    }
}
