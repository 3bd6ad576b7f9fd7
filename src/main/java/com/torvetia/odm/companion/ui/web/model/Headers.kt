package com.torvetia.odm.companion.ui.web.model

import com.google.gson.annotations.SerializedName

/**
 * The app config's headers.
 */
data class Headers(
    @SerializedName("x-odm-refresher-token")
    val xOdmRefresherToken: String?
)
