/*
 * Pairs an ack record with a setParam section, both read from one JSON object.
 */
package com.torvetia.odm.companion.ui.web.model

import com.google.gson.annotations.SerializedName

data class Cmd
(
    @SerializedName("ack")
    val ack: Ack,

    @SerializedName("setParam")
    val setParam: SetParam
)
