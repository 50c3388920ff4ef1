/*
 * Wraps the view model as a boolean callback, and each call passes the flag to
 * setChargingFullShutdownEnabled.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class SetChargingFullShutdownEnabledReference(private val viewModel: MainViewModel) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) = viewModel.setChargingFullShutdownEnabled(p1)
}
