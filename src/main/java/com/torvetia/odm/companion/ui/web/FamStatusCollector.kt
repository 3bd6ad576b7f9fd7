/*
 * Handles find-a-meter results. A success deletes the stored status row for the bound id, and a
 * failure that carries metadata is passed with its URL to SingleApp.echoCall. In every case the
 * result is then forwarded to the callback.
 */
package com.torvetia.odm.companion.ui.web

import android.util.Log
import com.torvetia.odm.SingleApp
import com.torvetia.odm.companion.model.api.APIResult
import com.torvetia.odm.companion.model.api.finder.MeterFinderResponse
import kotlinx.coroutines.flow.FlowCollector

internal class FamStatusCollector(
    private val viewModel: WebViewViewModel,
    private val id: Long,
    private val callback: (APIResult<MeterFinderResponse>) -> Unit
) : FlowCollector<APIResult<MeterFinderResponse>> {
    override suspend fun emit(result: APIResult<MeterFinderResponse>) {

        if (result.status == APIResult.Status.SUCCESS) {
            Log.d(WebViewViewModel.TAG, "Find A Meter API Success")
            viewModel.famStatusRepository.deleteFAMStatus(id)
        } else {
            // A failure without metadata is neither logged nor reported and is only forwarded to
            // the callback.
            if (result.metaData != null) {
                Log.d(WebViewViewModel.TAG, "Find A Meter API Failed")

                SingleApp.echoCall?.callForAPI(result.metaData.httpUrl, listOf(result.metaData))
            }
        }

        callback(result)
    }
}
