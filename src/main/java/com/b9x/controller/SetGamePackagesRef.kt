/*
 * Function object of type (String) -> Unit that passes the string unchanged to the view model's
 * setGamePackages.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class SetGamePackagesRef(
    private val receiver: MainViewModel,
) : (String) -> Unit {
    override fun invoke(packages: String) {
        receiver.setGamePackages(packages)
    }
}
