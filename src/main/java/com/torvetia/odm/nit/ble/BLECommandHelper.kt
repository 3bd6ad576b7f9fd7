/*
 * Sends text commands to a device over a dedicated command GATT service and parses Wi-Fi scan
 * replies. sendCommand finds the command service and its Rx and Tx characteristics by fixed UUIDs.
 * It then enables notifications on Rx, converts the text to a byte list and hands it to
 * dispatchCommand. dispatchCommand writes the bytes to Tx in 18-byte chunks, with one-second
 * pauses and up to three tries per chunk. parseWifiList does not depend on sending: it turns a
 * complete CRLF-separated reply into a list of BLEWifiNetwork entries, with security and cipher
 * modes derived from bit flags.
 */
package com.torvetia.odm.nit.ble

import android.util.Log
import com.torvetia.odm.nit.ble.BLE.WifiApType
import com.torvetia.odm.nit.ble.BLE.WifiCipherMode
import com.torvetia.odm.nit.ble.BLE.WifiSecurityMode
import com.torvetia.odm.nit.ble.interfaces.IBLECharacteristic
import com.torvetia.odm.nit.ble.interfaces.IBLEService
import com.torvetia.odm.nit.ble.models.BLEWifiNetwork
import java.util.UUID

class BLECommandHelper (
    private val bleDevice: BLEDevice,
    private val services: List<IBLEService>) {

    /**
     * Returns false and logs which characteristic is missing if Rx or Tx cannot be found. A
     * missing service makes both lookups null, so the log names Rx. Rx notifications are enabled
     * before any write, even when Tx then turns out to be missing.
     */
    fun sendCommand(command: String): Boolean {

        var result = false
        val cmdService = services.firstOrNull { s -> s.id == CommandServiceId }
        val cmdTxCharacteristics =
            cmdService?.characteristics?.firstOrNull { c -> c.id == CmdSvcTxCharacteristicId }
        val cmdRxCharacteristics =
            cmdService?.characteristics?.firstOrNull { c -> c.id == CmdSvcRxCharacteristicId }

        if (cmdRxCharacteristics != null) {
            cmdRxCharacteristics.setNotify(true)

            // The packet count depends on the length of this byte list, not on the length of the
            // string.
            val commandBytes = com.torvetia.odm.nit.ble.Utils.Companion.stringToLittleEndianByteList(command)
            if (cmdTxCharacteristics != null) {
                // dispatch 18 byte packets
                result = dispatchCommand(commandBytes, cmdTxCharacteristics)
            } else {
                Log.d(TAG, "cmdTxCharacteristics null")
            }
        } else {
            Log.d(TAG, "cmdRxCharacteristics null")
        }
        return result
    }

    private fun dispatchCommand(
        cmdBytes: List<Byte>,
        cmdTxCharacteristic: IBLECharacteristic
    ): Boolean {
        val packetSize = 18

        var result = true
        // Ceiling division: 40 bytes gives (40 + 17) / 18 = 3 packets of 18, 18 and 4 bytes. An
        // empty command gives 0 iterations and returns true without writing anything.
        val iterations = (cmdBytes.size + (packetSize - 1)) / packetSize
        for (i in 0 until iterations) {
            val packet = cmdBytes.subList(
                i * packetSize,
                Math.min((i * packetSize) + packetSize, cmdBytes.size)
            )
            // send packet
            val status = packet.toByteArray()
            val writingToDeviceTimeout = 1000L

            // Each packet waits one second before its first write and one second after every
            // attempt, so even a first-try success costs about two seconds per packet. The whole
            // call blocks the calling thread, so it must run on a thread that is allowed to sleep.
            Thread.sleep(writingToDeviceTimeout)
            var success = false
            var retryCount = 0;
            val maxRetryCount = 3
            // A packet that fails all three attempts does not stop the loop. Later packets are
            // still sent, and only the final return value reports the failure.
            while (success == false && retryCount < maxRetryCount) {
                success = cmdTxCharacteristic.write(status)
                retryCount++
                Thread.sleep(writingToDeviceTimeout)
            }
            if (!success) {
                Log.d("BLE Device", "Command Failed")
                result = success
            }
        }
        return result
    }

    fun parseWifiList(message: String): List<BLEWifiNetwork> {
        val networks = mutableListOf<BLEWifiNetwork>()
        val parts = message.split("\r\n")
        if (parts[0].contains("wifiscan clear 6")) {
            println("scan wifi count: "+ parts[1])
            val scanResultSeparator = Regex("\t")
            val channelSeparator = Regex(",")
            parts.drop(2).forEach { line ->
                val newScanResult = line.split(scanResultSeparator)
                // Blank lines, such as the one left after a trailing CRLF, split to a single empty
                // field and are skipped.
                if (newScanResult[0].length > 0) {
                    val name = newScanResult[0].substring(0, newScanResult[0].length - 1)
                    // toUInt throws on a minus sign or on non-digits, so the RSSI field must be an
                    // unsigned decimal.
                    val rssi = newScanResult[1].toUInt()
                    // Comma fields by index: 0 is the channel, 1 the security flag, 3 and 4 the
                    // RSN cipher and authentication, 5 and 6 the WPA cipher and authentication,
                    // and 7 and 8 the values printed as AP type and AP serial. Index 2 is never
                    // read.
                    val channelAndSecNTWtypeAndSEC = channelSeparator.split(newScanResult[2].substring(1))
                    val channelID = channelAndSecNTWtypeAndSEC[0].toInt()
                    val securityEnabled = channelAndSecNTWtypeAndSEC[1]
                    val secSenario = channelAndSecNTWtypeAndSEC[7]
                    var secSenariouser = channelAndSecNTWtypeAndSEC[8]

                    println("SSID: $name")
                    println("Signal Strength: ${rssi}")
                    println("Security Enabled: ${securityEnabled}")
                    println("AP Type: ${secSenario}")
                    println("AP Serial: ${secSenariouser}")
                    println("WiFi Channel: $channelID")

                    // The name has already lost its last character, so a one-character SSID field
                    // becomes empty, and that entry is dropped here along with whitespace-only
                    // names.
                    if (name.isNullOrBlank() == false) {
                        // Calculations to determine wifi security type and cipher type
                        var securityMode = WifiSecurityMode.Unsupported
                        var cipherMode = WifiCipherMode.Unsupported
                        var apType = WifiApType.Regular

                        // Any value other than 1 counts as an open network and gets None for both
                        // modes. A non-integer value throws.
                        if (securityEnabled.toInt() == 1) {
                            // Worked example: RSN authentication 1 with RSN cipher 12 has bit 8
                            // set, which gives WPA2 with CCMP. The WPA check is then skipped
                            // because the mode is no longer Unsupported. If authentication bit 1
                            // is set but the cipher has neither bit 4 nor bit 8, the mode stays
                            // Unsupported and the WPA flags are tried next.
                            val rsnCipher = channelAndSecNTWtypeAndSEC[3].toInt()
                            val rsnAuthentication = channelAndSecNTWtypeAndSEC[4].toInt()
                            val wpaCipher = channelAndSecNTWtypeAndSEC[5].toInt()
                            val wpaAuthentication = channelAndSecNTWtypeAndSEC[6].toInt()

                            println("RSN Cipher: $rsnCipher")
                            println("RSN Authentication: $rsnAuthentication")
                            println("WPA Cipher: $wpaCipher")
                            println("WPA Authentication: $wpaAuthentication")

                            // WPA2
                            if ((rsnAuthentication and 1) != 0) {
                                if ((rsnCipher and 8) != 0) { // AES
                                    securityMode = WifiSecurityMode.WPA2
                                    cipherMode = WifiCipherMode.CCMP
                                } else if ((rsnCipher and 4) != 0) { // TKIP
                                    securityMode = WifiSecurityMode.WPA2
                                    cipherMode = WifiCipherMode.TKIP
                                }
                            }

                            // WPA
                            if (securityMode == WifiSecurityMode.Unsupported && (wpaAuthentication and 1) != 0) {
                                // The RSN branch prefers AES, but this branch tests TKIP first, so
                                // a WPA cipher of 12 gives WPA with TKIP.
                                if ((wpaCipher and 4) != 0) { // TKIP
                                    securityMode = WifiSecurityMode.WPA
                                    cipherMode = WifiCipherMode.TKIP
                                } else if ((wpaCipher and 8) != 0) { // AES
                                    securityMode = WifiSecurityMode.WPA
                                    cipherMode = WifiCipherMode.CCMP
                                }
                            }

                            // WEP
                            if (securityMode == WifiSecurityMode.Unsupported && rsnAuthentication == 0 && wpaAuthentication == 0) {
                                // Reached only when both authentication values are exactly 0.
                                // Nonzero authentication without matching cipher bits leaves both
                                // modes Unsupported.
                                securityMode = WifiSecurityMode.WEP
                                cipherMode = WifiCipherMode.WEP
                            }
                            // apType
                            if(secSenario == "") {
                                // An empty field 7 marks the entry as GPD. This test runs only for
                                // secured entries, so open networks always stay Regular.
                                apType = WifiApType.GPD
                                secSenariouser = secSenariouser ?: ""
                            }
                        } else {
                            securityMode = WifiSecurityMode.None
                            cipherMode = WifiCipherMode.None
                        }

                        // The RSSI is stored back as its decimal string, and the value from field
                        // 8 is passed on as the AP serial.
                        val network = BLEWifiNetwork(
                            name,
                            null,
                            rssi.toString(),
                            securityMode,
                            cipherMode,
                            "",
                            apType,
                            null,
                            secSenariouser,
                            channelID
                        )
                        // Duplicate detection follows BLEWifiNetwork's equals, and the first
                        // occurrence keeps its place in the list.
                        if (!networks.contains(network)) networks.add(network)
                    }
                }
            }
        } else {
            // A reply without the header yields an empty list instead of an error.
            println("scan wifi command not matched: "+ message)
        }
        return networks
    }

    companion object {
        private const val TAG = "BLECommandHelper"

        /**
         * These fixed UUIDs are matched against the services and characteristics passed to the
         * constructor; sendCommand fails if they are absent.
         */
        private val CommandServiceId: UUID = UUID.fromString("D0611E78-BBB4-4591-A5F8-487910AE4366")
        private val CmdSvcRxCharacteristicId: UUID = UUID.fromString("8667556C-9A37-4C91-84ED-54EE27D90049")
        private val CmdSvcTxCharacteristicId: UUID = UUID.fromString("AF0BADB1-5B99-43CD-917A-A77BC549E3CC")

        const val SHARE_WIFI_CRED_SUCCESS = "status=\"OK\""
        const val KeepAlive = ""

        const val ResponseTerminator = ""
        const val BoCallMsgIdentifier = "BO_call:"
        const val WifiUpMsgIdentifier = ""
        const val WifiFailMsgIdentifier = ""
        private val RemoveWifiMsgPattern =
            "(${Regex.escape("")}|${Regex.escape("")}|${Regex.escape(BoCallMsgIdentifier)}|${Regex.escape("")}" + ")" + "${Regex.escape("")}"

        const val WIFI_CONNECTION_STATUS_FAILED = "down"
        const val WIFI_CONNECTION_STATUS_SUCCESS = "state = up"
        /**
         * Together with the delay below, this allows 20 checks 3000 ms apart, about 60 seconds in
         * all.
         */
        const val WIFI_STATUS_CHECK_COUNTER = 20
        const val WIFI_STATUS_CHECK_DELAY_TIME = 3000L

        val commandServiceId: UUID
            get() = CommandServiceId

        val cmdSvcRxCharacteristicId: UUID
            get() = CmdSvcRxCharacteristicId

        val cmdSvcTxCharacteristicId: UUID
            get() = CmdSvcTxCharacteristicId

        val removeWifiMsgPattern: String
            get() = RemoveWifiMsgPattern
    }
}
