/*
 * Wraps the view model as an integer callback that hands its argument to setBackgroundPreset.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class SetBackgroundPresetReference(private val viewModel: MainViewModel) : (Int) -> Unit {
    override fun invoke(p1: Int) = viewModel.setBackgroundPreset(p1)
}
