/*
 * Exposes MainViewModel.setModeParameters as an (Int, Int, Int) -> Unit, forwarding all three Ints
 * in order.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class SetModeParametersRef(private val viewModel: MainViewModel) : (Int, Int, Int) -> Unit {
    override fun invoke(first: Int, second: Int, third: Int) = viewModel.setModeParameters(first, second, third)
}
