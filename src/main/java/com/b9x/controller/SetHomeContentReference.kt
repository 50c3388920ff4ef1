/*
 * Wraps the view model as a three-string callback that forwards the strings, in the same order, to
 * setHomeContent.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class SetHomeContentReference(private val viewModel: MainViewModel) : (String, String, String) -> Unit {
    override fun invoke(p1: String, p2: String, p3: String) = viewModel.setHomeContent(p1, p2, p3)
}
