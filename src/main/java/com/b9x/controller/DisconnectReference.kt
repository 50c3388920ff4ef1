/*
 * Adapts the held view model into a no-argument callback that calls disconnect.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class DisconnectReference(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.disconnect()
}
