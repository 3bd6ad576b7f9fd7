/*
 * Four nullable, mutable strings whose JSON keys mix snake_case ("app_config", "app_name") with
 * camelCase ("authToken", "refreshToken"), so renaming a property leaves its key unchanged.
 */
package com.torvetia.odm.companion.model.set_app_config

import com.google.gson.annotations.SerializedName

data class ConfigJsonBase64Data(
    @SerializedName("app_config")
    var appConfig: String?,
    @SerializedName("app_name")
    var appName: String?,
    @SerializedName("authToken")
    var authToken: String?,
    @SerializedName("refreshToken")
    var refreshToken: String?
)
