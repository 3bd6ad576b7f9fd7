/*
 * Value type of three string fields plus an integer weekNumber, compared by value.
 */
package com.torvetia.odm.companion.model.api.profile

data class MotionPoint(
    val mediaDay: String,
    val motionTotal: String,
    val threshold: String,
    val weekNumber: Int
)
