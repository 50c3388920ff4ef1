/*
 * Runs the action and captures any thrown exception in a Result.
 */
package com.b9x.controller.ui

internal suspend fun br62MediaTaskResult(
    action: () -> Unit
) = runCatching(action)
