/*
 * Carries one equipment type string, the body of an equipment response.
 */
package com.torvetia.odm.companion.model.api.equipment

data class Equipment(
    val equipmentType: String
)
