/*
 * Environment settings from a bridge message: API base URL and versions, Cognito login URL and
 * client id, and a contact number.
 */
package com.torvetia.odm.companion.model.jsbridgemodel.envlookup

import com.google.gson.annotations.SerializedName

data class EnvlookupResults(
    @SerializedName("authentication_api_base_url") val authenticationApiBaseUrl: String,
    @SerializedName("authentication_api_base_url_version ") val authenticationApiBaseUrlVersion: String,
    @SerializedName("Cognito_auth_url") val cognitoAuthUrl: String,
    @SerializedName("Cognito_client_id") val cognitoClientId: String,
    @SerializedName("environment") val environment: String,
    @SerializedName("functional_api_base_url_version") val functionalApiBaseUrlVersion: String,
    @SerializedName("Panel_Operations_Contact_Number") val panelOperationsContactNumber: String
)
