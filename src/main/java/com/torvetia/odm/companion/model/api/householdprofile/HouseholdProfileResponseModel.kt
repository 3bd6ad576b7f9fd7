package com.torvetia.odm.companion.model.api.householdprofile

/**
 * This class contains all the response data fields
 */
data class HouseholdProfileResponseModel(
    val body: HouseholdData,
    val message: String,
    val status: Int,
    val success: Boolean
) {

}
