/*
 * Holds the fixed dark palette as ARGB colours, where the top byte is alpha, so values such as
 * ghost and line are translucent white overlays.
 */
package com.alrelia.tv.ui.theme

import androidx.compose.ui.graphics.Color

/** 10‑foot 调色板，纯深色底。 */
object TvColor {
    val background = Color(0xFF0B0907)
    val card = Color(0xFF17120E)
    val raised = Color(0xFF221B15)
    val gold = Color(0xFFE8B45A)         // 主题 primary
    val goldBright = Color(0xFFF4CD85)
    val onGold = Color(0xFF241A06)       // 暖金底上的文字
    val goldSoft = Color(0x33E8B45A)     // 半透明暖金
    val focus = Color(0xFFFFFFFF)
    val onFocus = Color(0xFF111111)
    val ghost = Color(0x2EFFFFFF)
    val dot = Color(0xFFFF5A4F)
    val danger = Color(0xFFFF7A6E)
    val amber = Color(0xFFFFB547)        // 提醒色（退出登录等）
    val amber15 = Color(0x26FFB547)      // 15% 琥珀
    val warning = Color(0xFFFFB547)      // 警示文字，同 amber
    val ink = Color(0xFFFFFFFF)
    val ink90 = Color(0xE6FFFFFF)
    /**
     * Alpha 0xB3 is 179 of 255, about 70% white, and ink45 uses 0x73, 115 of 255, about 45%.
     */
    val ink70 = Color(0xB3FFFFFF)
    val ink50 = Color(0x80FFFFFF)
    val ink45 = Color(0x73FFFFFF)
    val defaultTint = Color(0xFF2A180D)  // 页面色晕的起始色
    val line = Color(0x1FFFFFFF)         // 细分隔
}
