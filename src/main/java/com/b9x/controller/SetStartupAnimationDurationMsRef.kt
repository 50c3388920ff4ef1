/*
 * Exposes MainViewModel.setStartupAnimationDurationMs as an (Int) -> Unit, passing the Int through
 * unchanged.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class SetStartupAnimationDurationMsRef(private val viewModel: MainViewModel) : (Int) -> Unit {
    override fun invoke(value: Int) = viewModel.setStartupAnimationDurationMs(value)
}
