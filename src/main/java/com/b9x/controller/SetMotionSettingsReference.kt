/*
 * Wraps the view model as a ten-argument callback taking four booleans, three strings and three
 * integers, and forwards them by position to setMotionSettings without checking them.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class SetMotionSettingsReference(private val viewModel: MainViewModel) : (Boolean, Boolean, Boolean, Boolean, String, String, String, Int, Int, Int) -> Unit {
    override fun invoke(p1: Boolean, p2: Boolean, p3: Boolean, p4: Boolean, p5: String, p6: String, p7: String, p8: Int, p9: Int, p10: Int) =
        viewModel.setMotionSettings(p1, p2, p3, p4, p5, p6, p7, p8, p9, p10)
}
