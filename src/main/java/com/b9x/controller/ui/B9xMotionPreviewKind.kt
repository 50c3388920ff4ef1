/*
 * Lists three preview kinds, enter, pop and predictive, as plain constants.
 */
package com.b9x.controller.ui

enum class B9xMotionPreviewKind {
    ENTER,
    POP,
    PREDICTIVE,
}
