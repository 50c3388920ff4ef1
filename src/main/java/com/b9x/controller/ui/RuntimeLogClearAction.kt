/*
 * Turns the log's clear call into a function value that takes no arguments.
 */
package com.b9x.controller.ui

import com.b9x.controller.data.B9xRuntimeLog

internal class RuntimeLogClearAction(private val log: B9xRuntimeLog) : () -> Unit {
    override fun invoke() {
        log.clear()
    }
}
