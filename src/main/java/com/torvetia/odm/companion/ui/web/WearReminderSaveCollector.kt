/*
 * Prints each saved-reminder result's data to standard output with the prefix "Save:" and does
 * nothing else.
 */
package com.torvetia.odm.companion.ui.web

import com.torvetia.odm.companion.model.db.DBResult
import kotlinx.coroutines.flow.FlowCollector

object WearReminderSaveCollector : FlowCollector<DBResult<Long>> {
    override suspend fun emit(result: DBResult<Long>) {
        print("Save: ${result.data}")
    }
}
