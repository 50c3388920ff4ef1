/*
 * Function object of type (Int, Int) -> Unit that passes both values, in order, to the view
 * model's setBatteryTarget.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class SetBatteryTargetRef(
    private val receiver: MainViewModel,
) : (Int, Int) -> Unit {
    override fun invoke(first: Int, second: Int) {
        receiver.setBatteryTarget(first, second)
    }
}
