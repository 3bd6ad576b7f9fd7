/*
 * Passes the value of the first preference row to the callback, or null when the data is null or
 * empty.
 */
package com.torvetia.odm.companion.ui.web

import com.torvetia.odm.companion.model.db.DBResult
import com.torvetia.odm.companion.model.db.PreferenceT

internal fun completeGwConfig(
    completed: (String?) -> Unit,
    preference: DBResult<List<PreferenceT>>
) {
    val value: String? = preference.data?.firstOrNull()?.value
    completed.invoke(value)
}
