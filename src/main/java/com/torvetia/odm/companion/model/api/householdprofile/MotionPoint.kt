/*
 * Holds one entry of four values, with the motion total and the threshold kept as strings rather
 * than numbers.
 */
package com.torvetia.odm.companion.model.api.householdprofile

data class MotionPoint(
    val mediaDay: String,
    val motionTotal: String,
    val threshold: String,
    val weekNumber: Int
) {

}
