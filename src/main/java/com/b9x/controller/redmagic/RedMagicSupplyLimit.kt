package com.b9x.controller.redmagic

/**
 * Reads the supply power tier (0..8) from 0x07 reports on characteristic 1015
 * and checks fan settings against it.
 */
internal object RedMagicSupplyLimit {
    const val MESSAGE = "功率不足，请重新插拔散热器或更换充电头。"
    /**
     * Highest allowed raw fan value for each tier 0..8.
     */
    private val rawMaximum = intArrayOf(40, 46, 52, 58, 64, 68, 72, 76, 80)

    fun parse(uuid: String, value: ByteArray): Int? =
        if (uuid.equals("1015", true) && value.size >= 2 && value[0].toInt() == 0x07)
            (value[1].toInt() and 0xFF).takeIf { it in rawMaximum.indices } else null

    /**
     * An unknown or out-of-range tier allows everything. Boost needs the top tier 8. Manual
     * indexes are clamped to 0..9 before the raw fan values are compared.
     */
    fun allows(limit: Int?, boost: Boolean, manualIndex: Int): Boolean = when {
        limit == null || limit !in rawMaximum.indices -> true
        boost -> limit >= 8
        else -> RedMagicProtocol.MANUAL_FAN_RAW[manualIndex.coerceIn(0, 9)] <= rawMaximum[limit]
    }
}
