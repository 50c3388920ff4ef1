/*
 * Wraps the view model as a no-argument callback, and each invocation dismisses the connection
 * popup.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class DismissConnectionPopupReference(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissConnectionPopup()
}
