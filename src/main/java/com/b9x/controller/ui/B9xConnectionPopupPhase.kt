package com.b9x.controller.ui

/** Visual lifecycle for the minimal connection-image popup. */
internal enum class B9xConnectionPopupPhase {
    /**
     * IDLE is the phase of a default-constructed popup state.
     */
    IDLE,
    SCANNING,
    FOUND,
    CONNECTING,
    SUCCESS,
    FAILED,
}
