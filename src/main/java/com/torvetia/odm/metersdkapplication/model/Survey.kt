/*
 * Holds one survey entry parsed by Gson from JSON with the snake_case keys named in the
 * annotations; a missing key leaves its field null.
 */
package com.torvetia.odm.metersdkapplication.model

import com.google.gson.annotations.SerializedName

data class Survey(
    @SerializedName("points")
    var points: String?,

    @SerializedName("survey_begin_date")
    var surveyBeginDate: String?,

    @SerializedName("survey_end_date")
    var surveyEndDate: String?,

    @SerializedName("survey_title")
    var surveyTitle: String?,

    @SerializedName("survey_url")
    var surveyUrl: String?,

    @SerializedName("tokens")
    var tokens: String?

)
