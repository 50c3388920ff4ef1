/*
 * Wraps the view model as a boolean callback that forwards its value to setReduceMotion.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class SetReduceMotionReference(private val viewModel: MainViewModel) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) = viewModel.setReduceMotion(p1)
}
