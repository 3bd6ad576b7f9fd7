package com.torvetia.odm.companion.model.jsbridgemodel.closeapp

import com.google.gson.annotations.SerializedName

/**
 * This represent the closeApp from jsBridge
 */

data class CloseApplication (
    //Cmd for closeApp
    @SerializedName("cmd")
    val cmd:String,

    //the data of the cmd
    @SerializedName("data")
    val closeAppData:CloseAppData?
)
