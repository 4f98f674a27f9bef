/*
 * Holds fixed dp spacing, safe-area margins and radius sizes shared by layouts.
 */
package com.alrelia.tv.ui.theme

import androidx.compose.ui.unit.dp

/** 10‑foot 间距。 */
object TvSpace {
    val SafeH = 48.dp   // 水平安全边距
    val SafeV = 27.dp   // 垂直安全边距
    val Gap = 16.dp
    val GapSm = 8.dp
    val GapLg = 28.dp
    val Radius = 12.dp
    val Button = 8.dp
}
