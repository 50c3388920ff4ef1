/*
 * A suspending function that returns the logical negation of its Boolean argument.
 */
package com.b9x.controller.ui

internal class SystemIntegrationFlagInverter : suspend (Boolean) -> Boolean {
    override suspend fun invoke(value: Boolean): Boolean = !value
}
