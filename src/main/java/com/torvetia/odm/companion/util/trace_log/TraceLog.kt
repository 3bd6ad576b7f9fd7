/*
 * Defines trace storage: adders return nothing, while reading all entries and deleting them return
 * flows of DBResult.
 */
package com.torvetia.odm.companion.util.trace_log

import com.torvetia.odm.companion.model.db.DBResult
import com.torvetia.odm.companion.model.db.Report
import kotlinx.coroutines.flow.Flow
import java.util.Date

interface TraceLog {

    fun getAllTrace(): Flow<DBResult<List<Report>>>
    fun addUITrace(screenId: Int, event: ScreenEvent, data: String)
    fun addSystemTrace(event: SystemEvent, data: String)
    /**
     * Only this adder takes a caller-supplied timestamp; level may be null.
     */
    fun addGatewayTrace(timestamp: Date, event: Int, level: Int?, data: String)
 fun deleteAllTrace(): Flow<DBResult<Any>>
}
