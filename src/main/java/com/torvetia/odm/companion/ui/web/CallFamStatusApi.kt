/*
 * Sends a meter-finder request to the configured base endpoint plus "findameter", using the ID
 * token from the auth data. Each emitted result goes to a FamStatusCollector bound to the given id
 * and callback.
 */
package com.torvetia.odm.companion.ui.web

import com.torvetia.odm.companion.model.api.APIResult
import com.torvetia.odm.companion.model.api.finder.MeterFinderRequest
import com.torvetia.odm.companion.model.api.finder.MeterFinderResponse
import com.torvetia.odm.companion.model.jsbridgemodel.auth.update.UpdateToken
import com.torvetia.odm.companion.util.NCAConfig

internal suspend fun callFamStatusApi(
    viewModel: WebViewViewModel,
    meterFinderRequest: MeterFinderRequest,
    authData: UpdateToken,
    id: Long,
    callback: (APIResult<MeterFinderResponse>) -> Unit
) {

    // collect suspends the caller until the repository flow completes, so the collector receives
    // each result in order.
    viewModel.finderRepository.findAMeter(
        url = NCAConfig.ncaAppBaseEndpoint() + "findameter",
        meterFinderRequest = meterFinderRequest,
        token = authData.idToken
    ).collect(FamStatusCollector(viewModel, id, callback))

}
