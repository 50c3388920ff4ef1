/*
 * Exposes MainViewModel.setLedConfig as a five-argument function; invoke forwards Int, Int,
 * List<Int>, Int, Boolean by position.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class SetLedConfigRef(private val viewModel: MainViewModel) : (Int, Int, List<Int>, Int, Boolean) -> Unit {
    override fun invoke(first: Int, second: Int, third: List<Int>, fourth: Int, fifth: Boolean) =
        viewModel.setLedConfig(first, second, third, fourth, fifth)
}
