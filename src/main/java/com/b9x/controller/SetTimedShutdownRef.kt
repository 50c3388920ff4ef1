/*
 * Exposes MainViewModel.setTimedShutdown as a (Boolean, Boolean, Int) -> Unit, forwarding all
 * three arguments in order.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class SetTimedShutdownRef(private val viewModel: MainViewModel) : (Boolean, Boolean, Int) -> Unit {
    override fun invoke(first: Boolean, second: Boolean, third: Int) = viewModel.setTimedShutdown(first, second, third)
}
