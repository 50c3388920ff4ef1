/*
 * Function object of type (Float, Float) -> Unit that passes both values, in order, to the view
 * model's setBatteryThresholds.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class SetBatteryThresholdsRef(
    private val receiver: MainViewModel,
) : (Float, Float) -> Unit {
    override fun invoke(first: Float, second: Float) {
        receiver.setBatteryThresholds(first, second)
    }
}
