/*
 * Gson maps the capitalized JSON key "Status" onto this string field.
 */
package com.torvetia.odm.companion.model.api.feedback

import com.google.gson.annotations.SerializedName

data class FeedbackModel(
    @SerializedName("Status")
    val status: String
)
