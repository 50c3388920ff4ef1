/*
 * Function object that writes each color it receives into the wrapped theme draft color state.
 */
package com.b9x.controller.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

private class AppearanceThemeDraftColorSetter(
    private val themeDraftColor: MutableState<Color>,
) : (Color) -> Unit {
    override fun invoke(color: Color) { themeDraftColor.value = color }
}
