/*
 * Wraps the survey list Gson reads from the response's surveys key.
 */
package com.torvetia.odm.metersdkapplication.model

import com.google.gson.annotations.SerializedName

data class SurveyListModel(

    @SerializedName("surveys")
    var surveys: List<Survey?>?

)
