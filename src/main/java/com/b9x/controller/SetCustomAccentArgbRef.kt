/*
 * Exposes MainViewModel.setCustomAccentArgb as an (Int?) -> Unit; a null argument is forwarded as
 * null.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class SetCustomAccentArgbRef(private val viewModel: MainViewModel) : (Int?) -> Unit {
    override fun invoke(value: Int?) = viewModel.setCustomAccentArgb(value)
}
