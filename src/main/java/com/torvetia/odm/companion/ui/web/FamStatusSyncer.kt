/*
 * Reads a stored FAM status record and sends its fields to the view model's FAM status API call.
 * Only a successful response triggers the view model's follow-up sync.
 */
package com.torvetia.odm.companion.ui.web

import com.torvetia.odm.companion.model.api.APIResult
import com.torvetia.odm.companion.model.api.finder.MeterFinderRequest
import com.torvetia.odm.companion.model.db.DBResult
import com.torvetia.odm.companion.model.db.FAMStatus

class FamStatusSyncer(
    private val viewModel: WebViewViewModel,
    private val dbResult: DBResult<FAMStatus>
) {
    fun sync() {
        // A result with no data ends the call here, and no request is sent.
        val data = dbResult.data ?: return
        viewModel.callFAMStatusAPI(
            data.id,
            MeterFinderRequest(
                data.endTime,
                data.initiatedTime,
                data.insertUser,
                data.panelistId,
                data.status
            )
        ) {
            if (it.status == APIResult.Status.SUCCESS) {
                viewModel.syncFAMStatus()
            }
        }
    }
}
