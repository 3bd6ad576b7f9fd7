/*
 * Holds two nullable strings, a level type and a permission type.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.permission.redirect_to

data class RedirectData(
    val levelType : String?,
    val permissionType : String?)
