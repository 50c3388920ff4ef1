/*
 * Exposes MainViewModel.setDarkMode as a (String) -> Unit, passing the string through unchanged.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class SetDarkModeRef(private val viewModel: MainViewModel) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.setDarkMode(value)
}
