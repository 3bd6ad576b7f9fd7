/*
 * Hands the result's data to the response callback as a string, so null data arrives as "null".
 */
package com.torvetia.odm.companion.ui.web

import com.torvetia.odm.companion.model.db.DBResult

class PermissionStatusResponder(
    private val response: (String) -> Unit,
    private val result: DBResult<List<Long>>
) {
    fun respond() {
        response.invoke(result.data.toString())
    }
}
