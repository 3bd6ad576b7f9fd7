/*
 * Names a gateway, household and panelist for a certificate request; the SerializedName
 * annotations pin each JSON key to the current property name.
 */
package com.torvetia.odm.companion.model.api.generatecetificatefrombackend

import com.google.gson.annotations.SerializedName

data class GetCertificateRequest(
    @SerializedName("gatewayId") val gatewayId: String,
    @SerializedName("householdId") val householdId: String,
    @SerializedName("panelistId") val panelistId: String
)
