package com.b9x.controller.ui.liquid

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop

internal suspend fun tabSelectionSync(
    currentIndex: MutableIntState,
    dampedDragAnimation: B9xDampedDragAnimation,
    onTabSelected: (Int) -> Unit,
) {
    // The initial value is skipped so only later index changes are reported.
    snapshotFlow { currentIndex.intValue }
        .drop(1)
        .collectLatest { index ->
            dampedDragAnimation.animateToValue(index)
            // collectLatest cancels this block on a newer index, so a superseded index may never
            // reach onTabSelected if animateToValue suspends.
            onTabSelected(index)
        }
}
