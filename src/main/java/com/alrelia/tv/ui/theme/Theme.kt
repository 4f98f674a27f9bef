/*
 * Builds the app's only theme, a dark TV Material theme, and wraps every screen in a full-size box
 * filled with the background colour. Gold is primary and Card is surface, and Ink is the text
 * colour on both, so TV Material components pick these up without extra arguments.
 */
package com.alrelia.tv.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme
import com.alrelia.tv.R

/** 页面顶部的缺省色晕，向下过渡到背景色。 */
val pageGlow: Brush = Brush.verticalGradient(
    0f to TvColor.defaultTint,
    0.55f to TvColor.background,
)

/** 标题用的粗体衬线字族。 */
val atomSerif: FontFamily = FontFamily(Font(R.font.atom_serif_sc_bold, FontWeight.Bold))

/** 芸库 TV：纯深色，无白天模式。 */
@Composable
fun AlreliaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = TvColor.gold,
            onPrimary = TvColor.onGold,
            background = TvColor.background,
            onBackground = TvColor.ink,
            surface = TvColor.card,
            onSurface = TvColor.ink,
        ),
    ) {
        // The colour scheme alone does not paint anything, so this box fills the screen with
        // Background behind all content; TopStart anchors children at the top-left corner.
        Box(
            modifier = Modifier.fillMaxSize().background(TvColor.background),
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
    }
}
