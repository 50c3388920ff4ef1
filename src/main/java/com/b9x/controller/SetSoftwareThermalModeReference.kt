/*
 * Wraps the view model as an integer callback that forwards its value to setSoftwareThermalMode.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class SetSoftwareThermalModeReference(private val viewModel: MainViewModel) : (Int) -> Unit {
    override fun invoke(p1: Int) = viewModel.setSoftwareThermalMode(p1)
}
