/*
 * Binds the back stack, root order, search anchor, selected root and root-direction flag into a
 * (String) -> Unit. Each call forwards them with the page to switchRoot.
 */
package com.b9x.controller.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class RootSwitcher(
    private val navBackStack: SnapshotStateList<String>,
    private val rootOrder: List<String>,
    private val searchRequestAnchor: MutableState<String>,
    private val selectedRoot: MutableState<String>,
    private val rootTransitionForward: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(page: String) {
        switchRoot(navBackStack, rootOrder, searchRequestAnchor, selectedRoot, rootTransitionForward, page)
    }
}
