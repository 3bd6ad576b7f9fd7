/*
 * Pairs a command string with a RedirectData payload of two nullable strings.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.permission.redirect_to

data class RedirectToNielsenSettings(val cmd : String, val data : RedirectData)
