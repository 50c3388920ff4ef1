/*
 * Function object of type () -> Unit that forwards each call to the view model's
 * clearManualOverride.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class ClearManualOverrideRef(
    private val receiver: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.clearManualOverride()
    }
}
