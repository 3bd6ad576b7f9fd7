package com.torvetia.odm.companion.model.jsbridgemodel.backbutton

import com.google.gson.annotations.SerializedName

/**
 * This represent the class from jsBridge to put back Enable
 */

data class BackButtonEnable (
    @SerializedName("cmd")
    val cmd:String,

    @SerializedName("data")
    val backButtonData:BackButtonData?
)
