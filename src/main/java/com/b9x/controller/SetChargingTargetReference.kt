/*
 * Wraps the view model as a two-integer callback that forwards both values, in order, to
 * setChargingTarget.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class SetChargingTargetReference(private val viewModel: MainViewModel) : (Int, Int) -> Unit {
    override fun invoke(p1: Int, p2: Int) = viewModel.setChargingTarget(p1, p2)
}
