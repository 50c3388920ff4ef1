/*
 * Defines a file-private cooldown of 15,000 ms, which is 15 seconds.
 */
package com.b9x.controller.data

private const val CONNECTION_POPUP_DISMISS_COOLDOWN_MS: Long = 15_000L
