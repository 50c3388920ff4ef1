/*
 * Wraps the view model as a callback that takes an integer and a thermal light profile and
 * forwards both, in order, to setSoftwareThermalLightProfile.
 */
package com.b9x.controller

import com.b9x.controller.data.preferences.B9xThermalLightProfile
import com.b9x.controller.ui.MainViewModel

internal class SetSoftwareThermalLightProfileReference(private val viewModel: MainViewModel) : (Int, B9xThermalLightProfile) -> Unit {
    override fun invoke(p1: Int, p2: B9xThermalLightProfile) = viewModel.setSoftwareThermalLightProfile(p1, p2)
}
