// Stand-in for the miuix Compose library's theme (top.yukonga.miuix.kmp), which no registry here serves.
package top.yukonga.miuix.kmp.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

class Colors(
    val primary: Color,
    val onPrimary: Color,
    val surface: Color,
    val onSurface: Color,
    val surfaceContainer: Color,
    val onSurfaceContainer: Color,
    val onSurfaceVariantSummary: Color,
    val disabledOnSecondaryVariant: Color,
    val outline: Color,
    val dividerLine: Color,
)

class TextStyles(val main: TextStyle)

fun lightColorScheme(): Colors = Colors(
    primary = Color(0xFF3482FF),
    onPrimary = Color.White,
    surface = Color(0xFFF7F7F7),
    onSurface = Color.Black,
    surfaceContainer = Color.White,
    onSurfaceContainer = Color.Black,
    onSurfaceVariantSummary = Color(0xFF8C8C8C),
    disabledOnSecondaryVariant = Color(0xFFBDBDBD),
    outline = Color(0xFFD9D9D9),
    dividerLine = Color(0xFFE0E0E0),
)

fun darkColorScheme(): Colors = Colors(
    primary = Color(0xFF277AF7),
    onPrimary = Color.White,
    surface = Color.Black,
    onSurface = Color(0xFFF2F2F2),
    surfaceContainer = Color(0xFF242424),
    onSurfaceContainer = Color(0xFFE6E6E6),
    onSurfaceVariantSummary = Color(0xFF8C8C8C),
    disabledOnSecondaryVariant = Color(0xFF5C5C5C),
    outline = Color(0xFF4D4D4D),
    dividerLine = Color(0xFF393939),
)

private val LocalColors = staticCompositionLocalOf { lightColorScheme() }
private val LocalTextStyles = staticCompositionLocalOf { TextStyles(TextStyle(fontSize = 17.sp)) }

object MiuixTheme {
    val colorScheme: Colors
        @Composable @ReadOnlyComposable get() = LocalColors.current
    val textStyles: TextStyles
        @Composable @ReadOnlyComposable get() = LocalTextStyles.current
}

@Composable
fun MiuixTheme(colors: Colors, content: @Composable () -> Unit) {
    // Only the colors reach the composition here, so MiuixTheme.textStyles always gives the
    // default main style of 17 sp, whereas miuix's own MiuixTheme also takes and provides text
    // styles.
    CompositionLocalProvider(LocalColors provides colors, content = content)
}
