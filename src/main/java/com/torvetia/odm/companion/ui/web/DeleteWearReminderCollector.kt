/*
 * Collects wear-reminder deletion results and only logs each one at debug level, whatever its
 * payload type.
 */
package com.torvetia.odm.companion.ui.web

import android.util.Log
import com.torvetia.odm.companion.model.db.DBResult
import kotlinx.coroutines.flow.FlowCollector

internal object DeleteWearReminderCollector : FlowCollector<DBResult<*>> {
    override suspend fun emit(result: DBResult<*>) {
        Log.d("Reminder: ", "Deleted $result")
    }
}
