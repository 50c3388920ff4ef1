/*
 * Holds what the popup shows as an immutable value. The scanning flag is computed from phase, not
 * stored, so the two cannot disagree.
 */
package com.b9x.controller.ui

/** State rendered by the connection-image popup. */
internal data class B9xConnectionPopupUiState(
    val visible: Boolean = false,
    val phase: B9xConnectionPopupPhase = B9xConnectionPopupPhase.IDLE,
    val deviceName: String? = null,
    val address: String? = null,
    val savedDevice: Boolean = false,

    /** Optional status detail text. */
    val detail: String? = null,
    val ready: Boolean = false,
    val canCustomizeRgb: Boolean = false,
) {
    val scanning: Boolean get() = phase == B9xConnectionPopupPhase.SCANNING
}
