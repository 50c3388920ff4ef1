/*
 * Captures the same callback and three states as the first commit wrapper and forwards them
 * unchanged to commit when invoked.
 */
package com.b9x.controller.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState

private class ModeParameterCommitSecond(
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
