/*
 * Logs each reminder list result and republishes it to the view model's reminder UI state, wrapped
 * as WearReminders.
 */
package com.torvetia.odm.companion.ui.web

import android.util.Log
import com.torvetia.odm.companion.model.db.DBResult
import com.torvetia.odm.companion.model.db.WearReminder
import com.torvetia.odm.companion.model.state.WearReminders
import kotlinx.coroutines.flow.FlowCollector

internal class WearRemindersCollector(
    private val viewModel: WebViewViewModel
) : FlowCollector<DBResult<List<WearReminder>>> {
    override suspend fun emit(result: DBResult<List<WearReminder>>) {
        Log.d("Reminders: ", result.data.toString())
        // Null data becomes an empty list, so the UI state always receives a list.
        viewModel._uiStateReminders.emit(WearReminders(result.data ?: emptyList()))
    }
}
