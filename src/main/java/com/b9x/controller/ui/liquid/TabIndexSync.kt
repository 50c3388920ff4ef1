/*
 * Keeps the current tab index and the damped drag animation in step with an outside selection,
 * clamped to the valid tab range.
 */
package com.b9x.controller.ui.liquid

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.collectLatest

internal suspend fun tabIndexSync(
    selectedTabIndex: () -> Int,
    tabsCount: Int,
    dampedDragAnimation: B9xDampedDragAnimation,
    currentIndex: MutableIntState,
) {
    // Reruns whenever the clamped selection changes; collectLatest cancels the earlier handling if
    // a newer index arrives.
    snapshotFlow { clampTabIndex(selectedTabIndex(), tabsCount) }.collectLatest { index ->
        currentIndex.intValue = index
        // Animates only when the rounded target differs, so a target of 1.6 rounds to 2 and index
        // 2 starts nothing.
        if (Math.round(dampedDragAnimation.targetValue) != index) {
            dampedDragAnimation.animateToValue(index)
        }
    }
}

private fun clampTabIndex(value: Int, tabsCount: Int): Int {
    val maxIndex = tabsCount - 1
    val clamped = if (value < 0) 0 else value
    return if (clamped > maxIndex) maxIndex else clamped
}
