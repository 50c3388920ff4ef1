/*
 * Wraps the view model as a callback that takes connection popup settings and passes that object
 * straight to setConnectionPopup.
 */
package com.b9x.controller

import com.b9x.controller.data.preferences.B9xConnectionPopupSettings
import com.b9x.controller.ui.MainViewModel

internal class SetConnectionPopupReference(private val viewModel: MainViewModel) : (B9xConnectionPopupSettings) -> Unit {
    override fun invoke(p1: B9xConnectionPopupSettings) = viewModel.setConnectionPopup(p1)
}
