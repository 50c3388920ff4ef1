/*
 * Exposes MainViewModel.setHomeCardAlpha as a (Float) -> Unit, passing the value through
 * unchanged.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class SetHomeCardAlphaRef(private val viewModel: MainViewModel) : (Float) -> Unit {
    override fun invoke(value: Float) = viewModel.setHomeCardAlpha(value)
}
