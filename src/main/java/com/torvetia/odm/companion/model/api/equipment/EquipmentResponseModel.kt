/*
 * Pairs an Equipment body with a message, numeric status and success flag.
 */
package com.torvetia.odm.companion.model.api.equipment

data class EquipmentResponseModel(
    val body: Equipment,
    val message: String,
    val status: Int,
    val success: Boolean
)
