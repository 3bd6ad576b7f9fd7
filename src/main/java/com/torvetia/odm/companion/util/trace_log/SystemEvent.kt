/*
 * Names app lifecycle, network, Bluetooth, error and diagnostic events, the event type
 * addSystemTrace records.
 */
package com.torvetia.odm.companion.util.trace_log

enum class SystemEvent {
    AppStart, AppActive, AppInactive, UnhandledException, HttpIncoming, HttpOutgoing, WssIncoming, WssOutgoing, BLEScan, BLEPair, BLERx, BLETx, AppTerminated, WssDisconnected, LogError, BLEConnection, DebugEvent, NetworkConnectivity, Diagnostic, SysTimeUpdate
}
