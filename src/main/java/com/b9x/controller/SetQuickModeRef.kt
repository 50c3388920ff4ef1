/*
 * Exposes MainViewModel.setQuickMode as an (Int) -> Unit, forwarding the Int unchanged.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class SetQuickModeRef(private val viewModel: MainViewModel) : (Int) -> Unit {
    override fun invoke(value: Int) = viewModel.setQuickMode(value)
}
