/*
 * Function object of type (Boolean) -> Unit that passes the flag unchanged to the view model's
 * setGameAutomationEnabled.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class SetGameAutomationEnabledRef(
    private val receiver: MainViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.setGameAutomationEnabled(enabled)
    }
}
