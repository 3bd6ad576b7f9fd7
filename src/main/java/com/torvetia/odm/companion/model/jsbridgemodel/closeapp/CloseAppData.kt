package com.torvetia.odm.companion.model.jsbridgemodel.closeapp

import com.google.gson.annotations.SerializedName

/**
 * This represents the application data that will be closed
 */

data class CloseAppData (
    //True is should terminate the app, False if should not
    @SerializedName("terminate")
    val terminate:Boolean?
)
