/*
 * Handles install-API results. A success stores the body as encrypted JSON under "InstallData" and
 * passes it to the callback. An error passes its metadata, when present, to SingleApp.echoCall and
 * then calls the callback with null.
 */
package com.torvetia.odm.companion.ui.web

import com.google.gson.Gson
import com.torvetia.odm.SingleApp
import com.torvetia.odm.companion.data.local.sharedpref.SharedPref
import com.torvetia.odm.companion.model.api.APIResult
import com.torvetia.odm.companion.model.api.install.InstallDetails
import com.torvetia.odm.companion.model.api.install.InstallResponseModel
import kotlinx.coroutines.flow.FlowCollector
import nielsen.metersdk.fdl.FDL

internal class InstallCollector(
    private val callback: (InstallDetails?) -> Unit
) : FlowCollector<APIResult<InstallResponseModel>> {
    override suspend fun emit(result: APIResult<InstallResponseModel>) {

        // Statuses other than SUCCESS and ERROR fall through without any callback, so the caller
        // receives no result for them.
        if (result.status == APIResult.Status.SUCCESS) {
            FDL.d(WebViewViewModel.TAG, "Install API Success Response")
            // The body is written before the callback runs, so code the callback triggers can read
            // "InstallData".
            SharedPref.write("InstallData", Gson().toJson(result.data!!.body), encrypt = true, commit = true)
            callback(result.data.body)
        } else if (result.status == APIResult.Status.ERROR) {
            FDL.d(WebViewViewModel.TAG, "Install API Error: ${result.message}")
            if (result.metaData != null) {

                SingleApp.echoCall?.callForAPI(result.metaData.httpUrl, listOf(result.metaData))

                callback(null)
            } else {

                callback(null)
            }
        }

    }
}
