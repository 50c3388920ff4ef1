/*
 * Wraps the view model as a string callback, and each call passes the string to
 * setDisconnectSurfaceBehavior.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class SetDisconnectSurfaceBehaviorReference(private val viewModel: MainViewModel) : (String) -> Unit {
    override fun invoke(p1: String) = viewModel.setDisconnectSurfaceBehavior(p1)
}
