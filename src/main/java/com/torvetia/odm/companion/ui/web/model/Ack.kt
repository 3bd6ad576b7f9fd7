/*
 * Gson maps an acknowledgement JSON object into these properties; the @SerializedName keys keep
 * the JSON names, such as household_id for householdId.
 */
package com.torvetia.odm.companion.ui.web.model

import com.google.gson.annotations.SerializedName

/**
 * Only eulaLinks is nullable and reassignable, so it may be missing from the JSON or be set after
 * parsing.
 */
data class Ack
(
    @SerializedName("cmd")
    val cmd: String,
    @SerializedName("countrycode")
    val countrycode: String,
    @SerializedName("countryid")
    val countryid: String,
    @SerializedName("devices")
    val devices: List<Device>,
    @SerializedName("household_id")
    val householdId: String,
    @SerializedName("meter")
    val meter: String,
    @SerializedName("panelistid")
    val panelistid: String,
    @SerializedName("eulaLinks")
    var eulaLinks: List<EulaLink>?
)
