/*
 * Holds the Nano manufacturer-data layout and the arithmetic on it. checkFriendlyName derives the
 * expected device name from the six name bytes, and calculatePin derives the pairing PIN from the
 * same bytes mixed with one tick byte. Both fold the bytes through the same 16-bit shift-and-add
 * sum, reading the same positions in the same order. The other helpers encode values as bytes and
 * check the Bluetooth scan permission.
 */
package com.torvetia.odm.nit.ble

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import kotlin.jvm.JvmField

open class Utils {
    companion object {
        private const val TAG = "Utils"
        val Nano11VendorIdentifier: Byte = 0x20
        val Nano21VendorIdentifier: Byte = 0x21

        // Layout of the Nano manufacturer data: vendor id, name bytes, tick count
        @JvmField
        val NanoMfctDataVendorLen: Int = 1

        @JvmField
        val NanoMfctDataNameLen: Int = 6

        @JvmField
        val NanoMfctDataTicksLen: Int = 4

        @JvmField
        val NanoMfctDataTotalLen: Int = NanoMfctDataVendorLen + NanoMfctDataNameLen + NanoMfctDataTicksLen

        @JvmField
        val  NameBases = arrayOf("Living", "Thermo", "Indoor", "Watch", "spkr", "AudioM", "Multi", "TVCon", "Cable", "Remote", "Mic", "Press", "Link", "Sync", "HSLink", "RTMicr")

        fun checkFriendlyName(deviceName: String, manufacturerBytes: ByteArray): Boolean {
            var crc: UInt = 0u
            var accumulator: UInt = 0u

            // Visits indexes 6 down to 1, which are the name bytes in reverse order, so the array
            // needs at least 7 bytes.
            for (i in NanoMfctDataVendorLen + NanoMfctDataNameLen - 1 downTo  NanoMfctDataVendorLen) {

                accumulator = accumulator shl 2
                accumulator = accumulator and 0xFFFFu

                // Each byte is XORed with its offset within the name field, 0 to 5, before being
                // added.
                accumulator = accumulator + ((manufacturerBytes[i].toUInt() and 0xFFu) xor (i - NanoMfctDataVendorLen).toUInt())
                accumulator = accumulator and 0xFFFFu

                // update running crc
                crc = crc + accumulator
                crc = crc and 0xFFFFu

            }
            var isPairingPinCorrect : Boolean = false

            // The sum's top four bits pick one of the sixteen bases and its low twelve bits are
            // printed in decimal; e.g. crc 0x1234 gives "Thermo 564".
            val name: String = String.format("%s %d", NameBases[((crc and 0xF000u) shr 12).toInt()],  (crc and 0x0FFFu).toInt())

            Log.i(TAG, "Computed friendly name: " + name)

            if(name != deviceName) {
                Log.w(TAG, "Nano friendly name mismatch");
            } else {
                isPairingPinCorrect = true;
                Log.i(TAG, "Nano friendly name matched");
            }
            return isPairingPinCorrect
        }

        fun calculatePin(device: BLEDevice): String {
            var crc: UInt = 0u
            var ticks: Int = 0

            for (tk in 0 until NanoMfctDataTicksLen) {
                // Bytes 7 to 10 are assembled with byte 7 as the least significant; below, only
                // ticks and 0xFF, that is byte 7, is used.
                ticks = ticks.plus((device.manufacturerData[
                    NanoMfctDataVendorLen
                            + NanoMfctDataNameLen + tk
                ]).toInt().and(
                    0xFF
                ).shl(tk * 8))
            }

            Log.i("ComputedTicks", "Computed ticks count: " + ticks)

            var accumulator: UInt = 0u
            for (i in NanoMfctDataVendorLen + NanoMfctDataNameLen - 1 downTo  NanoMfctDataVendorLen) {
                accumulator = accumulator shl 2
                accumulator = accumulator and 0xFFFFu

                // Need to XOR with the current position
                if (i == NanoMfctDataVendorLen + NanoMfctDataNameLen - 1) {
                    accumulator =
                        ((accumulator + ((device.manufacturerData[i].toUInt().and(
                            0xFFu
                        )) xor
                                ((ticks.and(0xFF)).toUInt().xor(
                                    ((i) - NanoMfctDataVendorLen).toUInt()
                                )))))
                }
                else {
                    accumulator =
                        ((accumulator + ((device.manufacturerData[i].toUInt().and(
                            0xFFu
                        )) xor
                                (((i) - NanoMfctDataVendorLen).toUInt()))))
                }
                accumulator = accumulator and 0xFFFFu

                // update running crc
                crc = crc + accumulator
                crc = crc and 0xFFFFu

            }

            Log.i("PairingPIN", "Pairing PIN code computed")

            // The sum stays within 0..65535 and is returned in decimal, which pairDevice parses
            // back with toUInt.
            return crc.toString()
        }

        fun stringToLittleEndianByteList(input: String): MutableList<Byte> {
            val byteList = ByteArray(input.length) { input[it].code.toByte() }.toMutableList()
            // Each character's code is cut to its low byte, in string order, and then a
            // carriage-return byte 0x0D is appended; "ab" gives [0x61, 0x62, 0x0D].
            byteList.add(0x0D)

            return byteList
        }

        fun uIntToByteArrayBigEndian(value: UInt): ByteArray {
            // Byte 0 holds the lowest 8 bits, so 0x01020304u becomes [0x04, 0x03, 0x02, 0x01].
            val byteArray = ByteArray(4) {
                (value.shr(it * 8).and(0xFFu)).toByte()
            }
            return byteArray
        }

        fun checkConnectPermission(context: Context): Boolean {
            // From API level S onward this reports whether BLUETOOTH_SCAN is granted; earlier
            // levels always pass.
            return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) ==
                        PackageManager.PERMISSION_GRANTED)
            } else {
                true
            }
        }
    }
}
