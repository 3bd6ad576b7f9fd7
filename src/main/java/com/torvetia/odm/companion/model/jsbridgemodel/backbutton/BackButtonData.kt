package com.torvetia.odm.companion.model.jsbridgemodel.backbutton

import com.google.gson.annotations.SerializedName

/**
 * This represent the data class of backBtn method
 */

data class BackButtonData (
    @SerializedName("enable")
    val enable:Boolean?
)
