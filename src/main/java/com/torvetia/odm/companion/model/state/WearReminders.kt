package com.torvetia.odm.companion.model.state

import com.torvetia.odm.companion.model.db.WearReminder

import kotlin.random.Random

data class WearReminders(val wearReminders: List<WearReminder>) {
    // Never equal to any other instance, so every new state counts as a change
    override fun equals(other: Any?): Boolean = false

    /**
     * Returns a new random value on every call, in line with equals never matching.
     */
    override fun hashCode(): Int = Random.nextInt()
}
