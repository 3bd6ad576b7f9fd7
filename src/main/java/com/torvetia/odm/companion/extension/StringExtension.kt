/*
 * Parses twelve-hour time text and splits hyphen-separated panelist IDs.
 */
package com.torvetia.odm.companion.extension

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun String.timeToDate(): Date? {
    return SimpleDateFormat("hh:mm a", Locale.US).parse(this)
}

fun String.panelistIdToHouseholdId(): String {
    if (this.isBlank()) {
        return ""
    }
    val split = this.split("-")
    // With three parts, A-B-C gives B; otherwise the first part.
    return split[if (split.size == 3) 1 else 0]
}

fun String.panelistIdToPanelistId(): String {
    if (this.isBlank()) {
        return ""
    }
    val split = this.split("-")
    if (split.size == 3) {
        // Drops only the first part: A-B-C gives B-C.
        return this.split("-", limit = 2)[1]
    }
    return this
}
