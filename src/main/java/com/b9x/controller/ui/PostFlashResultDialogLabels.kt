package com.b9x.controller.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Singleton holder for the composable lambda used as the AppButton label in [PostFlashResultDialog].
 */
object PostFlashResultDialogLabels {
    /**
     * Built once with the object and reused on every recomposition.
     */
    val gotItButton: @Composable RowScope.() -> Unit = {
        LocalizedText("知道了")
    }
}
