/*
 * Exposes MainViewModel.setCustomCurve as a (List<Int>) -> Unit, forwarding the given list as is.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class SetCustomCurveRef(private val viewModel: MainViewModel) : (List<Int>) -> Unit {
    override fun invoke(value: List<Int>) = viewModel.setCustomCurve(value)
}
