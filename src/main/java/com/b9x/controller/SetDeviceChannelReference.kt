/*
 * Wraps the view model as a string callback that forwards its string to setDeviceChannel.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class SetDeviceChannelReference(private val viewModel: MainViewModel) : (String) -> Unit {
    override fun invoke(p1: String) = viewModel.setDeviceChannel(p1)
}
