package com.torvetia.odm.companion.model.jsbridgemodel.findameter.sound

/**
 * Holds one boolean play flag; PlayBeepSound carries it as its data field.
 */
data class SoundData(
    val play: Boolean
)
