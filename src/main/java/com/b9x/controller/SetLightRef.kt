/*
 * Exposes MainViewModel.setLight as a (Boolean) -> Unit, forwarding the flag unchanged.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class SetLightRef(private val viewModel: MainViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = viewModel.setLight(value)
}
