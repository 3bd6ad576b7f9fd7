/*
 * Carries a comment, a contact reason and a list of household tags as JSON for Gson.
 */
package com.torvetia.odm.companion.model.api.contactus

import com.google.gson.annotations.SerializedName

data class ContactUsRequest(
    @SerializedName("comment")
    val comment: String,

    @SerializedName("contactreason")
    val contactreason: String,

    @SerializedName("householdTag")
    val householdTag: List<String>
)
