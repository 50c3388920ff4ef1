/*
 * Picks a remembered mode in the range 0 to 2. A valid desired value wins, then a valid restoring
 * value. After that the observed mode or flags decide, checking boost, then smart, then powered;
 * if none match, it returns null.
 */
package com.b9x.controller.redmagic

internal object RedMagicModeMemoryPolicy {
    fun choose(
        desired: Int?,
        restoring: Int?,
        observedMode: Int,
        boost: Boolean?,
        smart: Boolean?,
        powered: Boolean?,
    ): Int? {
        desired?.takeIf { it in 0..2 }?.let { return it }
        restoring?.takeIf { it in 0..2 }?.let { return it }
        if (observedMode == 2 || boost == true) return 2
        if (observedMode == 0 || smart == true) return 0
        if (observedMode == 1 || powered == true) return 1
        return null
    }
}
