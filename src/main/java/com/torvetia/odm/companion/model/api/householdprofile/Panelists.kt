/*
 * Immutable record of one panelist: demographics, device and node identifiers, mesh address, meter
 * serial number and motion points, with generated equality and copy.
 */
package com.torvetia.odm.companion.model.api.householdprofile

/**
 * deviceKey is the only nullable property; profileIcon is typed Any.
 */
data class Panelists(
    val age: String,
    val deviceId: String,
    val deviceKey: String?,
    val deviceTime: Int,
    val equipmentType: String,
    val gender: String,
    val language: String,
    val meshAddress: Int,
    val meterSerialNumber: String,
    val motionDataTS: String,
    val motionPoints: List<MotionPoint>,
    val nodeId: String,
    val panelistId: String,
    val panelistStatus: String,
    val preferredName: String,
    val profileIcon: Any
)
