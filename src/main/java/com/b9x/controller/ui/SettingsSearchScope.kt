/*
 * Pairs a page's render state with a pending search request.
 */
package com.b9x.controller.ui

data class SettingsSearchScope(
    val renderedPage: String,
    val activePage: String,
    val request: SettingsSearchRequest?,
    val transitionMs: Int,
    val anchors: Set<String>,
    val complete: (Int) -> Unit,
) {
    /**
     * Returns the request only when its page is both the rendered and the active page.
     */
    fun target(): SettingsSearchRequest? = request?.takeIf {
        it.page == renderedPage && renderedPage == activePage
    }
}
