/*
 * Wraps the view model as a boolean callback that forwards its flag to the view model's power
 * setter.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class SetRedMagicPowerReference(private val viewModel: MainViewModel) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) = viewModel.setRedMagicPower(p1)
}
