/*
 * Formats dates as text through US-locale SimpleDateFormat patterns.
 */
package com.torvetia.odm.companion.extension

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun Date.format(format: String): String {
    return SimpleDateFormat(format, Locale.US).format(this)
}

fun Date.toTimeString(): String {
    // Twelve-hour clock with marker, e.g. 14:05 gives 02:05 PM.
    return SimpleDateFormat("hh:mm a", Locale.US).format(this)
}
