/*
 * Function object of type (Int, Int) -> Unit that passes both values, in order, to setGameTarget.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class SetGameTargetRef(
    private val receiver: MainViewModel,
) : (Int, Int) -> Unit {
    override fun invoke(first: Int, second: Int) {
        receiver.setGameTarget(first, second)
    }
}
