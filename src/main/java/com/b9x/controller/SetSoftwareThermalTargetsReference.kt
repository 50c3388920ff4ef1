/*
 * Wraps the view model as a callback taking three floats and an integer, which it forwards by
 * position to setSoftwareThermalTargets.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class SetSoftwareThermalTargetsReference(private val viewModel: MainViewModel) : (Float, Float, Float, Int) -> Unit {
    override fun invoke(p1: Float, p2: Float, p3: Float, p4: Int) = viewModel.setSoftwareThermalTargets(p1, p2, p3, p4)
}
