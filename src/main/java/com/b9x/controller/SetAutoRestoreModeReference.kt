/*
 * Wraps the view model as a boolean callback that forwards its value to setAutoRestoreMode.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class SetAutoRestoreModeReference(private val viewModel: MainViewModel) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) = viewModel.setAutoRestoreMode(p1)
}
