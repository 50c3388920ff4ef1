/*
 * Passes the demo presentation flag straight to the view model's automation.
 */
package com.b9x.controller.ui

internal class DemoPresentationSync(
    private val viewModel: MainViewModel,
) {
    suspend operator fun invoke(enabled: Boolean) {
        viewModel.automation.setDemoPresentationEnabled(enabled)
    }
}
