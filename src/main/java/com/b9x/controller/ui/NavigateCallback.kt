/*
 * Wraps navigation as a reusable (String) -> Unit object. It holds the back stack, the
 * search-request state, the root order and selection, and the transition-direction flags. On each
 * call it passes all of these, with the page, to the top-level navigate function.
 */
package com.b9x.controller.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class NavigateCallback(
    private val isRoot: Boolean,
    private val navBackStack: SnapshotStateList<String>,
    private val searchRequestId: MutableIntState,
    private val searchRequestPage: MutableState<String>,
    private val searchRequestAnchor: MutableState<String>,
    private val rootOrder: List<String>,
    private val selectedRoot: MutableState<String>,
    private val rootTransitionForward: MutableState<Boolean>,
    private val detailTransitionForward: MutableState<Boolean>
) : (String) -> Unit {
    /**
     * The page is the only input that changes per call. All other arguments are the same state
     * objects given at construction, so every call works on shared snapshot state.
     */
    override fun invoke(page: String) {
        navigate(
            isRoot, navBackStack, searchRequestId, searchRequestPage, searchRequestAnchor,
            rootOrder, selectedRoot, rootTransitionForward, detailTransitionForward, page
        )
    }
}
