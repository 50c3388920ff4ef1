/*
 * Encodes controller commands into byte frames and converts LED speeds between a UI scale and raw
 * device periods. encodeFrames picks a layout for each command subtype. LED configuration becomes
 * one or two 20-byte setup frames, each ending in a checksum, followed by a 0x51 frame. Most
 * single-byte fields pass through u8, which throws outside 0..255; wind levels are split into a
 * hundreds byte and a remainder byte. The LED speed helpers use a per-mode table of three discrete
 * levels when one exists, and otherwise a continuous range from 1 to LED_SPEED_MAX.
 */
package com.b9x.controller.b9x.protocol

import com.b9x.controller.b9x.model.B9xLedMode
import kotlin.math.abs
import kotlin.math.roundToInt

object B9xProtocol {
    val CUSTOM_TEMPERATURE_POINTS = intArrayOf()

    /**
     * Nine values in 1..8, the count and range that the SetCustomCurve encoding requires.
     */
    val DEFAULT_CUSTOM_LEVELS = listOf(5,5,5,6,7,8,8,8,8)

    /**
     * Wind values above 255 reach the wire only through the hundreds/remainder split used by the
     * run-mode encoders, for example 5500 becomes bytes 55 and 0.
     */
    const val SMART_EXTREME_TARGET = 0
    const val SMART_EXTREME_WIND = 5500
    const val SMART_EXTREME_COLD = 175
    const val SMART_QUIET_TARGET = 6
    const val SMART_QUIET_WIND = 4000
    const val SMART_QUIET_COLD = 145

    const val WIND_STRONG = 4500
    const val COLD_STRONG = 155
    const val WIND_POWER_SAVING = 4000
    const val COLD_POWER_SAVING = 92
    const val WIND_STRONGEST = 5700
    const val COLD_STRONGEST = 175

    const val LED_BRIGHTNESS_MAX = 100
    /**
     * 0x73 (115) is both the top of the continuous UI speed range and the largest raw period;
     * discrete modes instead use UI levels 0..LED_SPEED_LEVEL_MAX.
     */
    const val LED_SPEED_MAX = 0x73
    const val LED_SPEED_LEVEL_MAX = 2
    const val LED_SPEED_MIN_RAW = 1

    enum class LedSpeedDirection { LOWER_RAW_IS_FASTER, HIGHER_RAW_IS_FASTER }

    // Modes with discrete speed levels map each level to a fixed raw period, fastest first.
    private fun officialLedSpeedPeriodsFastToSlow(mode: B9xLedMode): IntArray? = when (mode) {
        B9xLedMode.CUTOVER -> intArrayOf(3, 5, 8)
        B9xLedMode.BREATH -> intArrayOf(3, 5, 8)
        B9xLedMode.GRADIENT -> intArrayOf(6, 8, 10)
        B9xLedMode.MULTI_ROTATION -> intArrayOf(3, 5, 8)
        B9xLedMode.COLLISION -> intArrayOf(8, 5, 3)
        else -> null
    }

    fun hasOfficialDiscreteLedSpeed(mode: B9xLedMode): Boolean =
        officialLedSpeedPeriodsFastToSlow(mode) != null

    fun ledUiSpeedMax(mode: B9xLedMode): Int =
        if (hasOfficialDiscreteLedSpeed(mode)) LED_SPEED_LEVEL_MAX else LED_SPEED_MAX

    /**
     * Uses the middle table entry, for example 5 for BREATH or 8 for GRADIENT, and 30 for modes
     * without a table.
     */
    fun defaultLedPeriod(mode: B9xLedMode): Int =
        officialLedSpeedPeriodsFastToSlow(mode)?.getOrNull(1) ?: 30

    fun normalizeLedRawPeriod(mode: B9xLedMode, rawPeriod: Int): Int {
        val levels = officialLedSpeedPeriodsFastToSlow(mode)
        if (levels == null) return rawPeriod.coerceIn(LED_SPEED_MIN_RAW, LED_SPEED_MAX)
        // Snaps to the nearest table entry, and a tie goes to the earlier (faster) entry: BREATH
        // with raw 4 is 1 away from both 3 and 5, so it returns 3.
        return levels.minByOrNull { abs(it - rawPeriod) } ?: levels[1]
    }

    /** UI convention: a higher UI speed maps to a shorter (faster) raw period. */
    fun uiLedSpeedToRaw(mode: B9xLedMode, uiSpeed: Int): Int {
        val levels = officialLedSpeedPeriodsFastToSlow(mode)
        // The table index is reversed, so UI 2 picks the fastest entry: GRADIENT with UI 2 gives 6
        // and with UI 0 gives 10.
        if (levels != null) return levels[LED_SPEED_LEVEL_MAX - uiSpeed.coerceIn(0, LED_SPEED_LEVEL_MAX)]
        val clamped = uiSpeed.coerceIn(0, LED_SPEED_MAX)
        // Linear map from UI 0..115 onto raw 115..1: UI 0 gives 115, UI 115 gives 1, and UI 57
        // gives 115 - round(56.5) = 58.
        return (LED_SPEED_MAX - ((clamped * (LED_SPEED_MAX - LED_SPEED_MIN_RAW).toFloat()) / LED_SPEED_MAX).roundToInt())
            .coerceIn(LED_SPEED_MIN_RAW, LED_SPEED_MAX)
    }

    fun rawLedPeriodToUiSpeed(mode: B9xLedMode, rawPeriod: Int): Int {
        val levels = officialLedSpeedPeriodsFastToSlow(mode)
        if (levels != null) {
            // Finds the nearest table index with ties going to the lower index, then flips it back
            // into UI order.
            val index = levels.indices.minByOrNull { abs(levels[it] - rawPeriod) } ?: 1
            return LED_SPEED_LEVEL_MAX - index
        }
        val clamped = rawPeriod.coerceIn(LED_SPEED_MIN_RAW, LED_SPEED_MAX)
        // Inverse of the continuous map: raw 1 gives 115 and raw 115 gives 0.
        return ((LED_SPEED_MAX - clamped) * LED_SPEED_MAX.toFloat() / (LED_SPEED_MAX - LED_SPEED_MIN_RAW)).roundToInt()
            .coerceIn(0, LED_SPEED_MAX)
    }

    /**
     * UNKNOWN has no discrete table, so both overloads always use the continuous mapping.
     */
    fun uiLedSpeedToRaw(uiSpeed: Int): Int = uiLedSpeedToRaw(B9xLedMode.UNKNOWN, uiSpeed)

    fun rawLedPeriodToUiSpeed(rawPeriod: Int): Int = rawLedPeriodToUiSpeed(B9xLedMode.UNKNOWN, rawPeriod)

    /**
     * Run-mode command for the non-custom modes; the mode must be 0..3.
     */
    fun encodeRunModeConfig(command: B9xCommand.SetRunModeConfig): ByteArray {
        // Ten-byte frame: 0x20, mode, cold overclock, wind overclock split into hundreds and
        // remainder, target, cold, wind split into hundreds and remainder, and modeCustom;
        // windLevel 4500 is sent as 45, 0.
        require(command.mode in 0..3) { "Non-custom B9X run mode must be 0..3" }
        return byteArrayOf(
            0x20,
            command.mode.u8(),
            command.coldLevelOverclock.coerceIn(0, 0xFF).u8(),
            (command.windLevelOverclock.coerceAtLeast(0) / 100).toByte(),
            (command.windLevelOverclock.coerceAtLeast(0) % 100).u8(),
            command.targetTemperature.coerceIn(0, 0xFF).u8(),
            command.coldLevel.coerceIn(0, 0xFF).u8(),
            (command.windLevel.coerceAtLeast(0) / 100).toByte(),
            (command.windLevel.coerceAtLeast(0) % 100).u8(),
            command.modeCustom.coerceIn(0, 0xFF).u8(),
        )
    }

    /**
     * B6X knows only two run modes: mode 0 is sent as `20 00 target`, modes 1 and 2
     * as `20 02 target` followed by two wind-level bytes and one cold-level byte.
     */
    fun encodeRunModeConfigB6(command: B9xCommand.SetRunModeConfig): ByteArray {
        // Run modes 1 and 2 map to the same wire mode 2; any other mode above 0 throws.
        val wireMode = when (command.mode) {
            0 -> 0
            1, 2 -> 2
            else -> throw IllegalArgumentException("B6X supports only smart/fixed run mode")
        }
        val target = command.targetTemperature.coerceIn(0, 0xFF)
        if (wireMode == 0) return byteArrayOf(0x20, 0x00, target.u8())
        // This layout reads the overclock wind and cold fields and ignores windLevel and
        // coldLevel; wind 4000 gives bytes 40, 0.
        val wind = command.windLevelOverclock.coerceAtLeast(0)
        return byteArrayOf(
            0x20,
            wireMode.u8(),
            target.u8(),
            (wind / 100).toByte(),
            (wind % 100).u8(),
            command.coldLevelOverclock.coerceIn(0, 0xFF).u8(),
        )
    }

    /**
     * Returns only the first frame, so for SetLedConfig the second setup frame and the 0x51 frame
     * are not included.
     */
    fun encode(command: B9xCommand): ByteArray = encodeFrames(command).first()

    /**
     * Returns the frames to send for a command, in order.
     * LED configuration yields several frames; every other command yields one.
     */
    fun encodeFrames(command: B9xCommand): List<ByteArray> = when (command) {
        is B9xCommand.SetFanLevel -> listOf(byteArrayOf(0x11, command.level.u8()))
        is B9xCommand.SetColdLevel -> listOf(byteArrayOf(0x12, command.level.u8()))
        B9xCommand.RequestRealtimeState -> listOf(byteArrayOf(0x13))
        // The device expects 0 to enable and 1 to disable.
        is B9xCommand.SetWindEnabled -> listOf(byteArrayOf(0x25, if (command.enabled) 0x00 else 0x01))
        is B9xCommand.SetColdEnabled -> listOf(byteArrayOf(0x26, if (command.enabled) 0x00 else 0x01))
        is B9xCommand.SetRunModeConfig -> listOf(encodeRunModeConfig(command))
        is B9xCommand.SetQuickMode -> listOf(byteArrayOf(0x21, command.mode.u8()))
        is B9xCommand.ReadModeParameters -> listOf(byteArrayOf(0x22, command.mode.u8()))
        B9xCommand.ReadMac -> listOf(byteArrayOf())
        B9xCommand.ReadTemperatureHistory -> listOf(byteArrayOf())
        is B9xCommand.ReadLedParameters -> listOf(byteArrayOf(0x51, command.type.u8()))
        B9xCommand.ReadTimedShutdown -> listOf(byteArrayOf(0x61.toByte()))
        B9xCommand.LightOn -> listOf(byteArrayOf())
        B9xCommand.LightOff -> listOf(byteArrayOf())
        is B9xCommand.SetLedConfig -> encodeLed(command)
        is B9xCommand.SetColdProtection -> listOf(
            byteArrayOf(0x32, 0x00, if (command.enabled) 0x01 else 0x00),
        )
        is B9xCommand.SetFreezeMode -> listOf(
            byteArrayOf(0x26, if (command.enabled) 0x01 else 0x00, 0x00, 0x00),
        )
        is B9xCommand.SetTimedShutdown -> {
            // Minutes are clamped to 16 bits and sent high byte first: 300 minutes becomes 01 2C.
            val total = command.totalMinutes.coerceIn(0, 0xFFFF)
            listOf(
                byteArrayOf(
                    0x60,
                    if (command.repeat) 0x01 else 0x00,
                    if (command.enabled) 0x01 else 0x00,
                    ((total shr 8) and 0xFF).toByte(),
                    (total and 0xFF).toByte(),
                ),
            )
        }
        is B9xCommand.SetCustomCurve -> {
            // The frame is 11 bytes: 20 04 followed by nine levels, each clamped to 1..8.
            require(command.levels.size == 9) { "B9X custom curve requires exactly nine levels" }
            listOf(
                byteArrayOf(0x20, 0x04) +
                    command.levels.map { it.coerceIn(1, 8).u8() }.toByteArray(),
            )
        }
        is B9xCommand.Raw -> listOf(command.bytes.copyOf())
    }

    private fun encodeLed(command: B9xCommand.SetLedConfig): List<ByteArray> {
        // Colors beyond the eighth are dropped.
        val colors = command.colors.take(8)
        val stateCount = colors.size
        // Each setup frame carries up to four colors, so five to eight colors need two frames.
        val setupPackets = if (stateCount > 4) 2 else 1
        val frames = ArrayList<ByteArray>(setupPackets + 1)
        for (packet in 0 until setupPackets) {
            val frame = ByteArray(20)
            frame[0] = 0x50
            frame[1] = command.mode.u8()
            frame[2] = command.speed.coerceIn(0, 0xFF).u8()
            frame[3] = stateCount.u8()
            // Frame number counting from 1, or 0 when no colors are sent.
            frame[4] = if (stateCount == 0) 0x00 else (packet + 1).u8()
            val start = packet * 4
            val end = minOf(start + 4, stateCount)
            for (index in start until end) {
                val color = colors[index]
                // Colors fill bytes 5..16 as three bytes each, taken from a 0xRRGGBB int; unused
                // slots stay zero.
                val offset = 5 + (index - start) * 3
                frame[offset] = ((color shr 16) and 0xFF).toByte()
                frame[offset + 1] = ((color shr 8) and 0xFF).toByte()
                frame[offset + 2] = (color and 0xFF).toByte()
            }
            frame[17] = command.brightness.coerceIn(0, 100).u8()
            // Only mode 0x13 sets this byte: 2 when colorful, 1 when not.
            frame[18] = when {
                command.mode == 0x13 && command.colorful -> 0x02
                command.mode == 0x13 -> 0x01
                else -> 0x00
            }
            // The checksum covers bytes 0..18 and is stored in the last byte.
            frame[19] = checksum8(frame, frame.size - 1)
            frames += frame
        }
        // The trailing frame uses the same 0x51 opcode that ReadLedParameters sends.
        frames += byteArrayOf(0x51, command.mode.u8())
        return frames
    }

    private fun checksum8(packet: ByteArray, endExclusive: Int): Byte {
        var sum = 0
        // Infix `and` binds looser than `+`, so each step computes (sum + byte) and 0xFF; a
        // sign-extended byte such as 0xF0 (-16) added to 10 gives 250, the same as (10 + 240) mod
        // 256.
        for (i in 0 until endExclusive.coerceAtMost(packet.size)) sum = (sum + packet[i].toInt() and 0xFF) and 0xFF
        return sum.toByte()
    }

    private fun Int.u8(): Byte {
        // Throws IllegalArgumentException, so fields that are not coerced first, such as fan or
        // cold level, fail instead of wrapping.
        require(this in 0..255) { "value must be 0..255, got $this" }
        return toByte()
    }

    fun toHex(packet: ByteArray): String = packet.joinToString(" ") { "".format(it.toInt() and 0xFF) }
}
