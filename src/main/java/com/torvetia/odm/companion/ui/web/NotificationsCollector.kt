/*
 * Passes each notification list emitted by a flow to the completed callback, and turns a result
 * without data into an empty list.
 */
package com.torvetia.odm.companion.ui.web

import com.torvetia.odm.companion.model.db.DBResult
import com.torvetia.odm.companion.model.db.Notification
import kotlinx.coroutines.flow.FlowCollector

class NotificationsCollector(
    private val completed: (List<Notification>) -> Unit
) : FlowCollector<DBResult<List<Notification>>> {
    override suspend fun emit(result: DBResult<List<Notification>>) {
        completed(result.data.orEmpty())
    }
}
