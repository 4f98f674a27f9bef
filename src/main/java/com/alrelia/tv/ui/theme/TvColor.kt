/*
 * Holds the fixed dark palette as ARGB colours, where the top byte is alpha, so values such as
 * Ghost and Line are translucent white overlays.
 */
package com.alrelia.tv.ui.theme

import androidx.compose.ui.graphics.Color

/** 10‑foot 调色板，纯深色底。 */
object TvColor {
    val Background = Color(0xFF0B0907)
    val Card = Color(0xFF17120E)
    val Raised = Color(0xFF221B15)
    val Gold = Color(0xFFE8B45A)         // 主题 primary
    val GoldBright = Color(0xFFF4CD85)
    val OnGold = Color(0xFF241A06)       // 暖金底上的文字
    val GoldSoft = Color(0x33E8B45A)     // 半透明暖金
    val Focus = Color(0xFFFFFFFF)
    val OnFocus = Color(0xFF111111)
    val Ghost = Color(0x2EFFFFFF)
    val Dot = Color(0xFFFF5A4F)
    val Danger = Color(0xFFFF7A6E)
    val Ink = Color(0xFFFFFFFF)
    /**
     * Alpha 0xB3 is 179 of 255, about 70% white, and Ink45 uses 0x73, 115 of 255, about 45%.
     */
    val Ink70 = Color(0xB3FFFFFF)
    val Ink45 = Color(0x73FFFFFF)
    val DefaultTint = Color(0xFF2A180D)  // 页面色晕的起始色
    val Line = Color(0x1FFFFFFF)         // 细分隔
}
