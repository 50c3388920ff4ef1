/*
 * Exposes MainViewModel.setBr62LcdState as a two-Boolean function, forwarding both flags in the
 * same order.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class SetBr62LcdStateRef(private val viewModel: MainViewModel) : (Boolean, Boolean) -> Unit {
    override fun invoke(first: Boolean, second: Boolean) = viewModel.setBr62LcdState(first, second)
}
