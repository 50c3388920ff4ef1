/*
 * Shows a string through the Miuix Text composable, by default translating it with UiStrings and
 * tagging the modifier as a settings search anchor. Translation can be turned off with localize.
 * When the button-label composition flag is set, it also swaps in button-style defaults. It reads
 * the current configuration so that a configuration change, such as a new locale, recomposes the
 * label with freshly looked-up text.
 */
package com.b9x.controller.ui

import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import com.b9x.controller.i18n.UiStrings

import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun LocalizedText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    autoSize: TextAutoSize? = null,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontStyle: FontStyle? = null,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textDecoration: TextDecoration? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
    style: TextStyle = MiuixTheme.textStyles.main,
    localize: Boolean = true
) {
    // Read so the text is recomposed when the configuration (e.g. locale) changes.
    val configuration = LocalConfiguration.current
    // In button mode only arguments left at their defaults are replaced: unspecified fontSize and
    // lineHeight become 15.sp and 20.sp, a null textAlign becomes Center, and Clip becomes
    // Ellipsis. Explicit values pass through unchanged. maxLines and minLines are always capped at
    // 2, so the default Int.MAX_VALUE turns into 2.
    val buttonMode = LocalB9xButtonLabel.current
    // With localize false, the string is shown verbatim and gets no search anchor.
    val displayText = if (localize) UiStrings.text(LocalContext.current, text) else text
    // The anchor is keyed by the untranslated input text, not displayText, so it stays the same
    // across locales.
    val labelModifier = if (localize) modifier.settingsSearchAnchor(text) else modifier
    Text(
        text = displayText,
        modifier = labelModifier,
        color = color,
        autoSize = autoSize,
        fontSize = if (buttonMode && fontSize == TextUnit.Unspecified) 15.sp else fontSize,
        fontStyle = fontStyle,
        fontWeight = fontWeight,
        fontFamily = fontFamily,
        letterSpacing = letterSpacing,
        textDecoration = textDecoration,
        textAlign = textAlign ?: if (buttonMode) TextAlign.Center else null,
        lineHeight = if (buttonMode && lineHeight == TextUnit.Unspecified) 20.sp else lineHeight,
        overflow = if (buttonMode && overflow == TextOverflow.Clip) TextOverflow.Ellipsis else overflow,
        softWrap = softWrap,
        maxLines = if (buttonMode) minOf(maxLines, 2) else maxLines,
        minLines = if (buttonMode) minOf(minLines, 2) else minLines,
        onTextLayout = onTextLayout,
        style = style
    )
}
