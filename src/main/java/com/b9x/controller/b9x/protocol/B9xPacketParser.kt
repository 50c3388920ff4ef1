/*
 * Decodes raw device packets into updated B9xDeviceState snapshots, choosing a decoder by the
 * first byte as packet type. parse stamps the hex dump, type, time and a cleared error onto a
 * copy, then lets the matching decoder overwrite only the fields its packet carries, so state
 * builds up across packets. A decoder hands back the state it was given (or null, for realtime)
 * when the packet is too short. LED colors can span several packets and depend on pages arriving
 * in order.
 */
package com.b9x.controller.b9x.protocol

import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xRunMode

object B9xPacketParser {
    /**
     * An empty packet leaves the state untouched, even lastUpdatedAt; an unknown type byte still
     * returns the stamped copy.
     */
    fun parse(packet: ByteArray, previous: B9xDeviceState, nowMs: Long = System.currentTimeMillis()): B9xDeviceState {
        if (packet.isEmpty()) return previous
        var state = previous.copy(
            lastPacketHex = B9xProtocol.toHex(packet),
            lastPacketType = packet[0].u8(),
            lastUpdatedAt = nowMs,
            lastError = null,
        )
        when (packet[0].u8()) {
            // A 0x13 packet shorter than 20 bytes makes parseRealtime return null, so only the
            // stamped fields change.
            0x13 -> parseRealtime(packet, state)?.let { return it }
            0x22 -> return parseModeParameters(packet, state)
            0x24 -> state = parseMac(packet, state)
            0x51 -> state = parseLed(packet, state)
            0x61 -> state = parseTimedShutdown(packet, state)
        }
        return state
    }

    /**
     * Reads a 36-byte-or-longer 0x13 layout and resets to false or zero the flags and timers that
     * this layout does not carry.
     */
    fun parseRealtimeB6(packet: ByteArray, previous: B9xDeviceState): B9xDeviceState? {
        if (packet.size < 36 || packet[0].u8() != 0x13) return null
        // Signed integer part plus a hundredths byte.
        val b14 = packet[14]
        val coldHundredths = packet[13].u8() / 100f
        // Example: byte 14 = -3 and byte 13 = 25 give -3.25; byte 14 = 3 gives 3.25.
        val coldTemperature = if (b14 < 0) b14 - coldHundredths else b14 + coldHundredths
        val mode = packet[15].u8().let { raw ->
            when (raw) {
                0, 3 -> B9xRunMode.SMART
                else -> B9xRunMode.MANUAL
            }
        }
        // A high nibble of 2 sets exhaustTapLoose and 1 sets cleanFilterOrDust; a low nibble of 1
        // sets freezeMode.
        val warningByte = packet[21].u8()
        val nibble = warningByte ushr 4
        return previous.copy(
            poweredOn = packet[4].u8(),
            runMode = mode,
            overclockLevel = if (packet[22].u8() == 0xff) 0 else 1,
            coldLevel = packet[19].u8(),
            coldRunLevel = packet[25].u8(),
            windLevel = packet[24].u8() * 100 + packet[35].u8(),
            windRunLevel = packet[26].u8(),
            rpm = packet[16].u8() * 100 + packet[7].u8(),
            targetTemperature = packet[17].u8(),
            coldTemperature = coldTemperature,
            hotTemperature = packet[23].toInt(),
            manualSpeedPercent = packet[20].u8(),
            smartMode = packet[20].u8() == 0xff,
            protectionFlagsRaw = warningByte,
            exhaustTapLoose = nibble == 0x02,
            timedShutdownMode = false,
            timedShutdownRunning = false,
            cleanFilterOrDust = nibble == 0x01,
            freezeMode = warningByte and 0x0f == 0x01,
            inletTapOverheat = false,
            exhaustTapOverheat = false,
            timerRemaining = 0,
            timedShutdownTime = 0,
        )
    }

    fun parseRealtime(packet: ByteArray, previous: B9xDeviceState): B9xDeviceState? {
        if (packet.size < 20 || packet[0].u8() != 0x13) return null
        // The high nibble is the run mode and the low nibble the overclock level, so 0x23 gives
        // fromRaw(2) and level 3.
        val modeAndLevel = packet[2].u8()
        val warningByte = packet[17].u8()
        // Signed integer part plus a hundredths byte.
        val b7 = packet[7]
        val coldTemperature = if (b7 < 0) b7 - packet[8].u8() / 100f else b7 + packet[8].u8() / 100f
        // windLevel and rpm are hundreds plus remainder, so bytes 2 and 45 give 245; warning bits
        // 0 to 7 map to freeze, power supply, timed mode, timed running, filter, tap loose, inlet
        // and exhaust overheat.
        return previous.copy(
            poweredOn = packet[1].u8(),
            runMode = B9xRunMode.fromRaw(modeAndLevel ushr 4),
            overclockLevel = modeAndLevel and 0x0f,
            coldLevel = packet[3].u8(),
            coldRunLevel = packet[10].u8(),
            windLevel = packet[4].u8() * 100 + packet[5].u8(),
            windRunLevel = packet[11].u8(),
            rpm = packet[12].u8() * 100 + packet[13].u8(),
            targetTemperature = packet[6].u8(),
            smartSpurTemp = packet[16].u8(),
            coldTemperature = coldTemperature,
            hotTemperature = packet[9].toInt(),
            manualSpeedPercent = packet[14].u8(),
            smartMode = packet[14].u8() == 0xff,
            ledStateByte = packet[15].u8(),
            protectionFlagsRaw = warningByte,
            inletTapOverheat = bit(warningByte, 6),
            exhaustTapOverheat = bit(warningByte, 7),
            powerSupplyOverheat = bit(warningByte, 1),
            timedShutdownMode = bit(warningByte, 2),
            timedShutdownRunning = bit(warningByte, 3),
            cleanFilterOrDust = bit(warningByte, 4),
            exhaustTapLoose = bit(warningByte, 5),
            freezeMode = bit(warningByte, 0),
            // The device counts minutes; timerRemaining holds seconds.
            timerRemaining = (packet[18].u8() shl 8 or packet[19].u8()) * 60,
        )
    }

    private fun parseModeParameters(packet: ByteArray, previous: B9xDeviceState): B9xDeviceState {
        // Only custom-mode parameters are applied; bytes 2 to 10 give nine levels clamped to 1..8,
        // replacing the map entry keyed by CUSTOM.raw.
        if (packet.size < 11 || packet[1].u8() != B9xRunMode.CUSTOM.raw) return previous
        val parsedParams = packet.slice(2..10).map { it.u8().coerceIn(1, 8) }
        return previous.copy(
            modeParameters = previous.modeParameters + (B9xRunMode.CUSTOM.raw to parsedParams),
            customModeLevels = parsedParams,
        )
    }

    private fun parseMac(packet: ByteArray, previous: B9xDeviceState): B9xDeviceState {
        if (packet.size < 7) return previous
        // Bytes are printed from index 6 down to 1, so wire bytes 0x11..0x66 give
        // "66:55:44:33:22:11".
        val mac = (1..6).reversed().joinToString(":") { index -> "%02X".format(packet[index].u8()) }
        return previous.copy(
            macAddress = mac,
        )
    }

    private fun parseLed(packet: ByteArray, previous: B9xDeviceState): B9xDeviceState {
        if (packet.size < 19) return previous
        val colorCount = packet[3].u8().coerceIn(0, 8)
        val pageCount = packet[4].u8().coerceAtLeast(1)
        // Page 1 starts a fresh list; later pages append to the colors already stored.
        val previousColors = if (pageCount == 1) emptyList() else previous.ledColors
        // Each page carries up to four RGB colors.
        val currentPageCount = (colorCount - (pageCount - 1) * 4).coerceIn(0, 4)
        val colorsFromPacket = buildList {
            addAll(previousColors)
            repeat(currentPageCount) { index ->
                val base = 5 + index * 3
                if (base + 2 < packet.size) {
                    val color = ((packet[base].u8() shl 16) or
                        (packet[base + 1].u8() shl 8) or
                        packet[base + 2].u8())
                    add(color)
                }
            }
        }.take(colorCount)
        return previous.copy(
            ledStateByte = packet[1].u8(),
            ledMode = packet[2].u8(),
            ledBrightness = packet[17].u8().coerceIn(0, 100),
            ledColors = colorsFromPacket,
            ledColorful = packet[18].u8() == 2,
        )
    }

    private fun parseTimedShutdown(packet: ByteArray, previous: B9xDeviceState): B9xDeviceState {
        if (packet.size < 5) return previous
        return previous.copy(
            timedShutdownMode = packet[1].u8() != 0,
            timedShutdownRunning = packet[2].u8() == 1,
            timedShutdownTime = packet[3].u8() shl 8 or packet[4].u8(),
        )
    }

    private fun bit(value: Int, index: Int): Boolean = value and (1 shl index) != 0

    /**
     * Byte is signed, so masking maps -1 to 255; signed readings such as hotTemperature use toInt
     * directly instead.
     */
    private fun Byte.u8(): Int = toInt() and 0xff
}
