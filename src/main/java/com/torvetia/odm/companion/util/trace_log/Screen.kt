/*
 * Enumerates three app screens, Splash, Login and WebView, for trace logging.
 */
package com.torvetia.odm.companion.util.trace_log

enum class Screen {
    Splash, Login, WebView
}
