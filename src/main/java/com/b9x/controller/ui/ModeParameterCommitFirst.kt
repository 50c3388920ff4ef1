/*
 * Holds the onChanged callback with the target, wind and cold states, so a call with no arguments
 * can pass all of them to commit.
 */
package com.b9x.controller.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState

private class ModeParameterCommitFirst(
    private val onChanged: (Int, Int, Int) -> Unit,
    private val target: MutableFloatState,
    private val wind: MutableFloatState,
    private val cold: MutableIntState
) : () -> Unit {
    override fun invoke() {
        commit(
            onChanged,
            target,
            wind,
            cold,
        )
    }
}
