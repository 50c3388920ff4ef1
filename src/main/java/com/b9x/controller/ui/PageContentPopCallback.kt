/*
 * Packages the back stack, search anchor and detail-direction flag as a no-argument callback that
 * calls popPage with them.
 */
package com.b9x.controller.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

private class PageContentPopCallback(
    private val navBackStack: SnapshotStateList<String>,
    private val searchRequestAnchor: MutableState<String>,
    private val detailTransitionForward: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        popPage(navBackStack, searchRequestAnchor, detailTransitionForward)
    }
}
