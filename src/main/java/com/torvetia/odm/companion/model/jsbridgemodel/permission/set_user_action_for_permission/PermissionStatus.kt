/*
 * Pairs an app-level and a device-level permission status; only appLevel can be reassigned after
 * construction.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.permission.set_user_action_for_permission

data class PermissionStatus(
    var appLevel: String,
    val deviceLevel: String)
