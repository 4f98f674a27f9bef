/*
 * Draws a page background as layers stacked in one Box, with later children painted over earlier
 * ones. The bottom layer is a cropped image, or the given color at half alpha when there is no
 * URL. Over it go a left-to-right color fade, a top-to-bottom fade into the page background color,
 * and an optional scrim.
 */
package com.alrelia.tv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import com.alrelia.tv.ui.theme.TvColor

// 页面背景：铺满裁切的背景图（无图时用主色半透明铺底），左侧横向渐变融色、
// 底部纵向渐变收进页面底色，可再压一层全局遮罩。
@Composable
fun Backdrop(
    imageUrl: String?,
    color: Color,
    modifier: Modifier = Modifier,
    /** 全局遮罩强度（0~1），用页面底色压暗背景 */
    scrimAlpha: Float = 0f,
) {
    // Whatever the upper layers leave transparent ends up over this page background color.
    Box(modifier.background(TvColor.background), contentAlignment = Alignment.TopStart) {
        if (imageUrl != null) {
            AsyncImage(
                model = imageUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Without an image, the half-alpha color fill keeps the backdrop tinted rather than
            // leaving the plain page color.
            Box(Modifier.fillMaxSize().background(color.copy(alpha = 0.5f)))
        }
        // 横向融色：从左侧实色渐淡到透明，右侧露出图。
        Box(
            Modifier.fillMaxSize().background(
                Brush.horizontalGradient(
                    0f to color, 0.35f to color.copy(alpha = 0.75f), 0.70f to Color.Transparent,
                ),
            ),
        )
        // The top 45% stays clear, reaches the color at 0.85 alpha by 80% height, and ends fully
        // in the page background, so the bottom edge joins the page seamlessly.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0.45f to Color.Transparent,            // 上半部分保持原图
                    0.80f to color.copy(alpha = 0.85f),
                    1.0f to TvColor.background,             // 底部收进页面底色
                ),
            ),
        )
        // A scrim of zero or less draws nothing, and values above one are clamped, so 1.5 paints
        // the page color fully opaque.
        if (scrimAlpha > 0f) {
            Box(Modifier.fillMaxSize().background(TvColor.background.copy(alpha = scrimAlpha.coerceIn(0f, 1f))))
        }
    }
}
