/*
 * Wraps the view model as a boolean callback, and each call passes the flag on to
 * setChargingShutdownOnUnplugIfAutoStarted.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class SetChargingShutdownOnUnplugIfAutoStartedReference(private val viewModel: MainViewModel) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) = viewModel.setChargingShutdownOnUnplugIfAutoStarted(p1)
}
