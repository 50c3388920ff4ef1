/*
 * Function object of type (Int) -> Unit that passes the minutes unchanged to the view model's
 * setChargingFullShutdownDelayMinutes.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class SetChargingFullShutdownDelayMinutesRef(
    private val receiver: MainViewModel,
) : (Int) -> Unit {
    override fun invoke(minutes: Int) {
        receiver.setChargingFullShutdownDelayMinutes(minutes)
    }
}
