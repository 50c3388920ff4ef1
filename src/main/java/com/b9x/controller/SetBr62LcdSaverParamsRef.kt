/*
 * Exposes MainViewModel.setBr62LcdSaverParams as a three-Boolean function, forwarding all three
 * flags in the same order.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class SetBr62LcdSaverParamsRef(private val viewModel: MainViewModel) : (Boolean, Boolean, Boolean) -> Unit {
    override fun invoke(first: Boolean, second: Boolean, third: Boolean) = viewModel.setBr62LcdSaverParams(first, second, third)
}
