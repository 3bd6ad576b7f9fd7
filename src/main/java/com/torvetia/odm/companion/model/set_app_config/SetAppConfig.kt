/*
 * Nullable cmd plus the config payload, whose property configJsonBase64Data maps to the JSON key
 * "data".
 */
package com.torvetia.odm.companion.model.set_app_config

import com.google.gson.annotations.SerializedName

data class SetAppConfig(
    @SerializedName("cmd")
    var cmd: String?,
    @SerializedName("data")
    var configJsonBase64Data: ConfigJsonBase64Data?
)
