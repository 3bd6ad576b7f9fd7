/*
 * Holds the current profile and logged-in user strings, which Gson reads from the keys
 * currentProfile and loggedInUser.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.user

import com.google.gson.annotations.SerializedName

data class PanelistData(
    @SerializedName("currentProfile")
    val currentProfile: String,

    @SerializedName("loggedInUser")
    val loggedInUser:String
)
