/*
 * Maps the sixteen visual slots of the BR62 ring to protocol LED indices and back, and reorders
 * 16-entry color lists between the two orders. Every lookup first wraps its argument into 0..15
 * with ((x % 16) + 16) % 16, so negative or oversized slots never index out of range. The reverse
 * table is built once from visualToProtocol, so the two directions stay consistent while the
 * forward table is a permutation of 0..15.
 */
package com.b9x.controller.br62

/**
 * BR62 visual slot space and protocol LED index space.
 *
 * Visual slot 0 is at -101.25 degrees; each following slot is 22.5 degrees further:
 * 0, 1, 2, ... 15.
 *
 * [visualToProtocol] and its inverse form a pure two-way map between the two spaces.
 */
object Br62LedLayout {
    val visualToProtocol: IntArray = intArrayOf(7, 8, 9, 10, 11, 12, 13, 14, 15, 0, 1, 2, 3, 4, 5, 6)

    /**
     * Inverts the forward table; for example, visual 9 maps to protocol 0, so reverse[0] = 9.
     */
    private val protocolToVisual: IntArray = IntArray(16).also { reverse ->
        visualToProtocol.forEachIndexed { visual, protocol -> reverse[protocol] = visual }
    }

    /**
     * Worked values: slot 17 wraps to 1, giving -101.25 + 22.5 = -78.75; slot -1 wraps to 15,
     * giving -101.25 + 337.5 = 236.25.
     */
    fun angleDegreesForVisualSlot(visualSlot: Int): Double = -101.25 + ((visualSlot % 16 + 16) % 16) * 22.5

    fun protocolIndexForVisualSlot(visualSlot: Int): Int =
        visualToProtocol[((visualSlot % 16) + 16) % 16]

    fun visualSlotForProtocolIndex(protocolIndex: Int): Int =
        protocolToVisual[((protocolIndex % 16) + 16) % 16]

    /**
     * One-based LED number; visual slot 0 maps to protocol 7, which gives LED 8.
     */
    fun ledNumberForVisualSlot(visualSlot: Int): Int = protocolIndexForVisualSlot(visualSlot) + 1

    fun placeVisualColors(visualColors: List<Int>): List<Int> = MutableList(16) { 0 }.apply {
        for (visualSlot in 0 until 16) {
            // Missing visual entries become 0, entries past 16 are ignored, and the mask drops the
            // top byte so only RGB is kept.
            this[protocolIndexForVisualSlot(visualSlot)] = (visualColors.getOrElse(visualSlot) { 0 } and 0xFFFFFF)
        }
    }

    fun visualColors(protocolColors: List<Int>): List<Int> = List(16) { visualSlot ->
        protocolColors.getOrElse(protocolIndexForVisualSlot(visualSlot)) { 0 } and 0xFFFFFF
    }

    /** LED 镜像映射；1~16 对折（1↔16, 2↔15, …, 8↔9）。 */
    fun mirrorProtocolIndex(protocolIndex: Int): Int {
        // Wraps the index, converts it to 1-based, mirrors it, and subtracts 1 to return to
        // 0-based; protocol 0 becomes 1, then 16, then 15.
        val one = ((protocolIndex % 16 + 16) % 16) + 1
        return when (one) {
            1 -> 16
            2 -> 15
            3 -> 14
            4 -> 13
            5 -> 12
            6 -> 11
            7 -> 10
            8 -> 9
            9 -> 8
            10 -> 7
            11 -> 6
            12 -> 5
            13 -> 4
            14 -> 3
            15 -> 2
            16 -> 1
            else -> one
        } - 1
    }
}
