/*
 * Wraps the view model as a boolean callback, and each call passes the flag to
 * setChargingRestoreOnUnplug.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class SetChargingRestoreOnUnplugReference(private val viewModel: MainViewModel) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) = viewModel.setChargingRestoreOnUnplug(p1)
}
