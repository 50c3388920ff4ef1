/*
 * Function object of type (Int) -> Unit that passes the seconds unchanged to
 * setManualOverrideSeconds.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class SetManualOverrideSecondsRef(
    private val receiver: MainViewModel,
) : (Int) -> Unit {
    override fun invoke(seconds: Int) {
        receiver.setManualOverrideSeconds(seconds)
    }
}
