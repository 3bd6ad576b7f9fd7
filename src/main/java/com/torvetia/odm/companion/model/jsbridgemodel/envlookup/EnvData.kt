/*
 * Wraps the environment lookup results under the envlookupResults key for Gson.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.envlookup

import com.google.gson.annotations.SerializedName

data class EnvData(
    @SerializedName("envlookupResults") val envlookupResults: EnvlookupResults
)
