package com.torvetia.odm.companion.ui.web.model

import com.google.gson.annotations.SerializedName

/**
 * The app config's TDCP part: the login answer and the parameters.
 */
data class Tdcp(
    @SerializedName("cmd")
    val cmd: Cmd?
)
