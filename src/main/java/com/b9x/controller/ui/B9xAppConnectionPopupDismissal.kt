/*
 * Calls the dismiss callback only when the page is the connection popup settings page; otherwise
 * nothing happens.
 */
package com.b9x.controller.ui

import kotlinx.coroutines.CoroutineScope

private class B9xAppConnectionPopupDismissal(
    private val page: String,
    private val onDismissConnectionPopup: () -> Unit,
) {
    suspend fun invoke(scope: CoroutineScope) {
        if (page == "connection_popup_settings") {
            onDismissConnectionPopup()
        }
    }
}
