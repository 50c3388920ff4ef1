/*
 * Wraps the view model as a boolean callback that forwards its value to setAutomationMaster.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class SetAutomationMasterReference(private val viewModel: MainViewModel) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) = viewModel.setAutomationMaster(p1)
}
