/*
 * Pairs each platform with the short string held in value.
 */
package com.torvetia.odm.companion.util.trace_log

enum class TraceOS(val value: String) {
    Android("droid"),
    IOS("ios")
}
