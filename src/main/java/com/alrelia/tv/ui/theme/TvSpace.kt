/*
 * Holds fixed dp spacing, safe-area margins and radius sizes shared by layouts.
 */
package com.alrelia.tv.ui.theme

import androidx.compose.ui.unit.dp

/** 10‑foot 间距。 */
object TvSpace {
    val safeH = 48.dp   // 水平安全边距
    val safeV = 27.dp   // 垂直安全边距
    val gap = 16.dp
    val gapSm = 8.dp
    val gapLg = 28.dp
    val radius = 12.dp
    val button = 8.dp
}
