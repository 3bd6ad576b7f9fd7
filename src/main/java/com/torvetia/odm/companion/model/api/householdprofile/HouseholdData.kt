/*
 * Groups a household's id, tags, string-to-integer leaderboard, panelist list and connect delay
 * value.
 */
package com.torvetia.odm.companion.model.api.householdprofile

data class HouseholdData(
    val householdId: Int,
    val householdTag: List<String>,
    val leaderboard: Map<String, Int>,
    val panelists: List<Panelists>,
    val companionAppConnectDelay: Int
)
