/*
 * Install-API callback that holds an UpdateToken. It ignores a null InstallDetails; otherwise it
 * stores the connect delay and asks the view model for the household profile with the held ID
 * token.
 */
package com.torvetia.odm.companion.ui.web

import android.util.Log
import com.torvetia.odm.companion.data.local.sharedpref.SharedPref
import com.torvetia.odm.companion.model.api.install.InstallDetails
import com.torvetia.odm.companion.model.jsbridgemodel.auth.update.UpdateToken

internal class FcmTokenInstallCallback(
    private val viewModel: WebViewViewModel,
    private val authData: UpdateToken
) : (InstallDetails?) -> Unit {

    override fun invoke(r: InstallDetails?) {
        if (r != null) {

            Log.d(WebViewViewModel.TAG, "Install API success")

            // A null delay is stored as 10.
            SharedPref.write("companionAppConnectDelay", r.companionAppConnectDelay ?: 10)
            viewModel.getHouseholdProfile(r, authData.idToken)


        }
    }
}
