/*
 * Error details carried by DBResult: a status code defaulting to 0 and an optional message.
 */
package com.torvetia.odm.companion.model.db

data class DBError(
    val status_code: Int = 0,
    val status_message: String? = null
) {
    override fun toString(): String {
        return "DBError(status_code=$status_code, status_message=$status_message)"
    }
}
