/*
 * Exposes MainViewModel.refreshDetails as a () -> Unit; invoke only forwards the call.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class RefreshDetailsRef(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.refreshDetails()
}
