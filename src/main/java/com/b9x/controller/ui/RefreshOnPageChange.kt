/*
 * Selects which refresh to run when the shown page changes.
 */
package com.b9x.controller.ui

import com.b9x.controller.b9x.model.B9xDeviceState

internal fun refreshOnPageChange(
    page: String,
    onRefreshDetails: () -> Unit,
    state: B9xDeviceState,
    onRefresh: () -> Unit,
) {
    // Pages in this set always call onRefreshDetails. Any other page calls onRefresh only once the
    // device state is ready, and otherwise does nothing.
    if (page in setOf("mode", "curve", "light", "timer", "firmware", "br62_screen")) {
        onRefreshDetails()
    } else if (state.ready) {
        onRefresh()
    }
}
