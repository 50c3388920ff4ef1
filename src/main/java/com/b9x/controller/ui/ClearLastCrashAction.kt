/*
 * Turns the log's clearLastCrash call into a function value that takes no arguments.
 */
package com.b9x.controller.ui

import com.b9x.controller.data.B9xRuntimeLog

internal class ClearLastCrashAction(private val log: B9xRuntimeLog) : () -> Unit {
    override fun invoke() {
        log.clearLastCrash()
    }
}
