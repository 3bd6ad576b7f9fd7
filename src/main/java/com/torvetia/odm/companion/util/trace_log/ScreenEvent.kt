/*
 * Names screen lifecycle and UI-state events, the event type addUITrace takes.
 */
package com.torvetia.odm.companion.util.trace_log

@Suppress("unused")
enum class ScreenEvent {
    Created, Recreated, Appeared, Disappeared, Destroyed, UIStateChanged, UpdatedFromOtherScreen
}
