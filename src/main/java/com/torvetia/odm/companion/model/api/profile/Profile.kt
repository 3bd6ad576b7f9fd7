/*
 * Holds one panelist's profile as an immutable record: identity, time-zone offsets, charging data,
 * motion points, payments and a weekly win count. Most fields are plain strings, so callers parse
 * numbers and dates themselves; only wklyWinCnt is an Int.
 */
package com.torvetia.odm.companion.model.api.profile

data class Profile(
    val ChargingData: ChargingData,
    val age: String,
    val deviceId: String,
    val dst: String,
    val dstOffset: String,
    val equipmentType: String,
    val firstName: String,
    val gender: String,
    val householdId: String,
    val language: String,
    val lastName: String,
    val meterSerialNumber: String,
    val motionDataTS: String,
    val motionPoints: List<MotionPoint>,
    val panelistId: String,
    val panelistSequenceNumber: String,
    val panelistStatus: String,
    val payments: List<Any>,
    val preferredName: String,
    val stdOffset: String,
    val wklyWinCnt: Int
)
