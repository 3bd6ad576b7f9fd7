package com.torvetia.odm.nit.ble.interfaces

import java.util.UUID

/**
 * A GATT characteristic of a Nano device's service.
 */
interface IBLECharacteristic {

    val id: UUID

    val service: IBLEService

    /** Turns notifications of this characteristic on or off. */
    fun setNotify(enabled: Boolean)

    fun write(data: ByteArray): Boolean

    fun read(): Boolean
}
