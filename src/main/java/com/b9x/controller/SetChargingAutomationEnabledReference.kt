/*
 * Wraps the view model as a boolean callback, and each call passes the flag to
 * setChargingAutomationEnabled.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class SetChargingAutomationEnabledReference(private val viewModel: MainViewModel) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) = viewModel.setChargingAutomationEnabled(p1)
}
