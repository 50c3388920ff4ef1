/*
 * Builds and inspects byte frames for BR41/BR42 cooler commands. Every outgoing frame comes from
 * raw, which puts a header of total length, command, type and a zero byte before the payload, and
 * the public builders only choose those values. Incoming frames are checked with valid and read
 * through cmd and headerType.
 */
package com.b9x.controller.blacksharklegacy

import java.util.UUID

object Br4Protocol {
    val SERVICE: UUID = UUID.fromString("0000a0a0-3c17-d293-8e48-14fe2e4da212")
    val WRITE: UUID = UUID.fromString("0000a001-0000-1000-8000-00805f9b34fb")
    val NOTIFY: UUID = UUID.fromString("0000a002-0000-1000-8000-00805f9b34fb")
    const val MODE_OFF = 0
    const val MODE_SILENT = 45
    const val MODE_OVERCLOCK = 50
    const val MODE_SMART = 250
    const val COLOR_SLOTS = 12
    val BR41_NAMES = setOf("Black Shark FunCooler 4pro", "BLACKSHARK_COOLER_BR41")
    val BR42_NAMES = setOf("Black Shark MagCooler 4pro", "BLACKSHARK_COOLER_BR42")

    /**
     * Keys 1 to 12 are also the only effect codes setLightSettings accepts.
     */
    val LIGHT_EFFECT_NAMES: LinkedHashMap<Int, String> = linkedMapOf(
        1 to "关闭",
        2 to "彩虹",
        3 to "呼吸",
        4 to "星光",
        5 to "飞环",
        6 to "常亮",
        7 to "追逐",
        8 to "环绕",
        9 to "冲击",
        10 to "缓冲",
        11 to "刷新",
        12 to "跳动"
    )

    fun queryFirmware() = raw(4, 0x30, 0x00)
    fun queryMode() = raw(2, 0x10, 0x00)
    fun queryRealtime() = raw(6, 0x00, 0x00)
    fun queryLight() = raw(1, 0x18, 0x00)
    fun queryTimer() = raw(8, 0x08, 0x00)
    fun queryProtectionThreshold() = raw(6, 0x28, 0xfa)

    fun setWorkMode(modeWire: Int): List<ByteArray> {
        // Any value other than the four mode constants throws before a frame is built; MODE_SILENT
        // (45) pairs with fan 96.
        val fan = when (modeWire) {
            MODE_OFF -> 0
            MODE_SILENT -> 96
            MODE_OVERCLOCK -> 9
            MODE_SMART -> 250
            else -> throw IllegalArgumentException("Unsupported BR4 cooling mode")
        }
        // Mode write, matching fan write, then re-query the mode.
        return listOf(raw(2, 0x00, modeWire), raw(5, 0x00, fan), queryMode())
    }

    fun setTimer(minutes: Int): ByteArray {
        // Sent as one byte of 15-minute units, so 3825 (255 units) is the most; 90 minutes sends
        // 6.
        require(minutes in 0..3825 && minutes % 15 == 0) { "BR41/42 timer uses 15-minute units" }
        return raw(8, 0x00, minutes / 15)
    }

    fun setLightSettings(channel: String, config: Br4LightConfig): ByteArray {
        require(channel in setOf("br41", "br42"))
        require(config.effect in LIGHT_EFFECT_NAMES)
        require(config.periodMs in 0..65535)
        require(config.outerPeriodMs in 0..65535)
        require(config.outerSpeed in 0..255)
        require(config.colorsRgb.size <= COLOR_SLOTS && config.colorsRgb.all { it in 0..0xffffff })
        // Payload order is effect, three outer-ring bytes, period low then high byte, color count,
        // then RGB triples; 12 colors fill all 43 bytes.
        val data = mutableListOf(config.effect)
        if (channel == "br41") {
            data += config.outerSpeed
            data += (config.outerPeriodMs and 0xff)
            data += (config.outerPeriodMs ushr 8)
        } else {
            // BR42 ignores outerSpeed and outerPeriodMs.
            data += 0; data += 255; data += 255
        }
        // A periodMs of 1000 (0x03E8) sends 0xE8 then 0x03.
        data += (config.periodMs and 0xff); data += (config.periodMs ushr 8)
        data += config.colorsRgb.size
        config.colorsRgb.forEach {
            data += (it ushr 16) and 0xff; data += (it ushr 8) and 0xff; data += it and 0xff
        }
        // Payload is always 43 bytes, unused color slots zero-padded.
        return raw(1, 0x20, *data.toIntArray().copyOf(43))
    }
    fun setLight(channel: String, config: Br4LightConfig) = setLightSettings(channel, config)

    /**
     * Returns -1 when the frame is too short to hold that byte.
     */
    fun cmd(frame: ByteArray) = frame.getOrNull(1)?.toInt()?.and(0xff) ?: -1
    fun headerType(frame: ByteArray) = frame.getOrNull(2)?.toInt()?.and(0xff) ?: -1
    /**
     * Requires the first byte to equal the frame length and the fourth byte to be zero, as raw
     * writes them.
     */
    fun valid(frame: ByteArray) = frame.size >= 5 && frame.size < 256 &&
        frame[0].toInt().and(0xff) == frame.size && frame[3].toInt() == 0
    /**
     * Matches a four-byte frame led by 0x84, which valid would reject for its size.
     */
    fun isTemperatureNotify(frame: ByteArray) = frame.size == 4 &&
        frame[0].toInt().and(0xff) == 0x84 && cmd(frame) == 6 && headerType(frame) == 1

    private fun raw(command: Int, type: Int, vararg payload: Int): ByteArray {
        require(command in 0..255 && type in 0..255 && payload.all { it in 0..255 })
        // The 251 cap keeps the length byte, which is the payload size plus four, within 255.
        require(payload.size <= 251)
        return byteArrayOf((payload.size + 4).toByte(), command.toByte(), type.toByte(), 0) +
            payload.map(Int::toByte).toByteArray()
    }
}
