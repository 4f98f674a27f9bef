/*
 * Stand-in for androidx.tv.material3, which no registry here serves: only MaterialTheme and
 * darkColorScheme with the six colours the app sets. Nothing in the app reads the scheme back, so
 * MaterialTheme only composes its content.
 */
package androidx.tv.material3

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class ColorScheme(
    val primary: Color,
    val onPrimary: Color,
    val background: Color,
    val onBackground: Color,
    val surface: Color,
    val onSurface: Color,
)

fun darkColorScheme(
    primary: Color,
    onPrimary: Color,
    background: Color,
    onBackground: Color,
    surface: Color,
    onSurface: Color,
): ColorScheme = ColorScheme(primary, onPrimary, background, onBackground, surface, onSurface)

@Composable
fun MaterialTheme(colorScheme: ColorScheme, content: @Composable () -> Unit) {
    content()
}
