/*
 * Exposes MainViewModel.setColdProtection as a (Boolean) -> Unit, passing the flag through
 * unchanged.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class SetColdProtectionRef(private val viewModel: MainViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = viewModel.setColdProtection(value)
}
