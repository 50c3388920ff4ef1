/*
 * Wraps the view model as a callback that takes surface display settings and hands that object to
 * setSurfaceDisplay.
 */
package com.b9x.controller

import com.b9x.controller.data.preferences.B9xSurfaceDisplaySettings
import com.b9x.controller.ui.MainViewModel

internal class SetSurfaceDisplayReference(private val viewModel: MainViewModel) : (B9xSurfaceDisplaySettings) -> Unit {
    override fun invoke(p1: B9xSurfaceDisplaySettings) = viewModel.setSurfaceDisplay(p1)
}
