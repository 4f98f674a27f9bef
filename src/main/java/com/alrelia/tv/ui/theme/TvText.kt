/*
 * Defines the type scale as ready-made TextStyles. The five title levels use the bold atomSerif
 * family, and the section, input, body, meta, caption, badge and code styles keep the default
 * family. Each style carries its own colour, so text comes out in ink, the dimmer ink70 or ink45,
 * or goldBright without a separate colour argument. The all list gathers every style in one
 * collection.
 */
package com.alrelia.tv.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * 字阶 —— 各级标题用 atomSerif，其余用默认字族。
 */
object TvText {
    /**
     * Title line heights sit 10 to 12 sp above their font size; for example, 52 sp text here gets
     * a 64 sp line.
     */
    val heroTitle = TextStyle(color = TvColor.ink, fontSize = 52.sp, fontWeight = FontWeight.Bold, fontFamily = atomSerif, lineHeight = 64.sp)
    val previewTitle = TextStyle(color = TvColor.ink, fontSize = 44.sp, fontWeight = FontWeight.Bold, fontFamily = atomSerif, lineHeight = 56.sp)
    val detailTitle = TextStyle(color = TvColor.ink, fontSize = 56.sp, fontWeight = FontWeight.Bold, fontFamily = atomSerif, lineHeight = 68.sp)

    val pageTitle = TextStyle(color = TvColor.ink, fontSize = 40.sp, fontWeight = FontWeight.Bold, fontFamily = atomSerif, lineHeight = 52.sp)
    val formTitle = TextStyle(color = TvColor.ink, fontSize = 32.sp, fontWeight = FontWeight.Bold, fontFamily = atomSerif, lineHeight = 42.sp)
    val title = TextStyle(color = TvColor.ink, fontSize = 40.sp, lineHeight = 52.sp)

    val section = TextStyle(color = TvColor.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold, lineHeight = 30.sp)
    val searchInput = TextStyle(color = TvColor.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold, letterSpacing = 3.sp, lineHeight = 30.sp)

    val body = TextStyle(color = TvColor.ink, fontSize = 18.sp, lineHeight = 26.sp)
    val pill = TextStyle(color = TvColor.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, lineHeight = 26.sp)
    val meta = TextStyle(color = TvColor.ink70, fontSize = 16.sp, lineHeight = 24.sp)
    val caption = TextStyle(color = TvColor.ink45, fontSize = 14.sp, lineHeight = 20.sp)

    val badge = TextStyle(color = TvColor.goldBright, fontSize = 12.sp, fontWeight = FontWeight.Bold, lineHeight = 16.sp)
    /**
     * This is the same size as detailTitle but drawn in goldBright, with 6 sp of letter spacing
     * that pushes each character apart.
     */
    val code = TextStyle(color = TvColor.goldBright, fontSize = 56.sp, fontWeight = FontWeight.Bold, letterSpacing = 6.sp, lineHeight = 64.sp)

    /** 全部字阶。 */
    val all = listOf(detailTitle, heroTitle, previewTitle, pageTitle, formTitle, title, section, searchInput, body, pill, meta, caption, badge, code)
}
