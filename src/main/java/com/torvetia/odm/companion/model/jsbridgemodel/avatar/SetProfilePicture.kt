package com.torvetia.odm.companion.model.jsbridgemodel.avatar

import com.google.gson.annotations.SerializedName

/**
 * This represents the setProfilePicture cmd class from the jsBridge
 */

data class SetProfilePicture (
    @SerializedName("cmd")
    val cmd:String,

    @SerializedName("data")
    val data:Map<String,String>
)
