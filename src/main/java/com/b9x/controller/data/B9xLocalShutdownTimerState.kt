/*
 * An immutable shutdown-timer snapshot whose defaults describe an idle, unarmed timer with zero
 * duration. Updates produce copies.
 */
package com.b9x.controller.data

data class B9xLocalShutdownTimerState(
    val active: Boolean = false,
    val repeat: Boolean = false,
    val durationSeconds: Int = 0,
    val endAtEpochMs: Long = 0L,
    val remainingSeconds: Int = 0,
    val waitingForConnection: Boolean = false,
    val hardwareOwned: Boolean = false,
    val hardwareArmed: Boolean = false,
)
