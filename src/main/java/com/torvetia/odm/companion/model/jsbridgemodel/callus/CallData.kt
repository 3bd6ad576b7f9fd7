package com.torvetia.odm.companion.model.jsbridgemodel.callus

import com.google.gson.annotations.SerializedName

/**
 * The number the web app asks the phone dialer to open.
 */
data class CallData(
    @SerializedName("phoneNumber")
    val phoneNumber: String
)
