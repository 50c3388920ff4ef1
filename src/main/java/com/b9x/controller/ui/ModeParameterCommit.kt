package com.b9x.controller.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import kotlin.math.roundToInt

/**
 * Sends the mode parameters the sliders hold when called: target temperature and fan level
 * rounded to whole steps, cooling level as it is.
 */
internal fun commit(
    onChanged: (Int, Int, Int) -> Unit,
    target: MutableFloatState,
    wind: MutableFloatState,
    cold: MutableIntState,
) = onChanged(target.floatValue.roundToInt(), wind.floatValue.roundToInt(), cold.intValue)
