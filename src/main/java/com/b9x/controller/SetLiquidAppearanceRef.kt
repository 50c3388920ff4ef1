/*
 * Exposes MainViewModel.setLiquidAppearance as a function taking seven Booleans.
 */
package com.b9x.controller

import com.b9x.controller.ui.MainViewModel

internal class SetLiquidAppearanceRef(private val viewModel: MainViewModel) : (Boolean, Boolean, Boolean, Boolean, Boolean, Boolean, Boolean) -> Unit {
    /**
     * The flags go through by position, so reordering these parameters changes which setting each
     * flag reaches.
     */
    override fun invoke(
        first: Boolean,
        second: Boolean,
        third: Boolean,
        fourth: Boolean,
        fifth: Boolean,
        sixth: Boolean,
        seventh: Boolean
    ) = viewModel.setLiquidAppearance(first, second, third, fourth, fifth, sixth, seventh)
}
