package com.torvetia.odm.companion.model.jsbridgemodel.findameter.sound

/**
 * Pairs a command string with a SoundData payload holding the play flag.
 */
data class PlayBeepSound(
    val cmd: String,
    val data: SoundData
)
