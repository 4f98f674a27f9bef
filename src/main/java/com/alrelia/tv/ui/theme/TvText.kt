/*
 * Defines the type scale as ready-made TextStyles. The five title levels use the bold AtomSerif
 * family, and the section, input, body, meta, caption, badge and code styles keep the default
 * family. Each style carries its own colour, so text comes out in Ink, the dimmer Ink70 or Ink45,
 * or GoldBright without a separate colour argument. The all list gathers every style in one
 * collection.
 */
package com.alrelia.tv.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * 字阶 —— 各级标题用 AtomSerif，其余用默认字族。
 */
object TvText {
    /**
     * Title line heights sit 10 to 12 sp above their font size; for example, 52 sp text here gets
     * a 64 sp line.
     */
    val HeroTitle = TextStyle(color = TvColor.Ink, fontSize = 52.sp, fontWeight = FontWeight.Bold, fontFamily = AtomSerif, lineHeight = 64.sp)
    val PreviewTitle = TextStyle(color = TvColor.Ink, fontSize = 44.sp, fontWeight = FontWeight.Bold, fontFamily = AtomSerif, lineHeight = 56.sp)
    val DetailTitle = TextStyle(color = TvColor.Ink, fontSize = 56.sp, fontWeight = FontWeight.Bold, fontFamily = AtomSerif, lineHeight = 68.sp)

    val PageTitle = TextStyle(color = TvColor.Ink, fontSize = 40.sp, fontWeight = FontWeight.Bold, fontFamily = AtomSerif, lineHeight = 52.sp)
    val FormTitle = TextStyle(color = TvColor.Ink, fontSize = 32.sp, fontWeight = FontWeight.Bold, fontFamily = AtomSerif, lineHeight = 42.sp)

    val Section = TextStyle(color = TvColor.Ink, fontSize = 22.sp, fontWeight = FontWeight.Bold, lineHeight = 30.sp)
    val SearchInput = TextStyle(color = TvColor.Ink, fontSize = 22.sp, fontWeight = FontWeight.Bold, letterSpacing = 3.sp, lineHeight = 30.sp)

    val Body = TextStyle(color = TvColor.Ink, fontSize = 18.sp, lineHeight = 26.sp)
    val Meta = TextStyle(color = TvColor.Ink70, fontSize = 16.sp, lineHeight = 24.sp)
    val Caption = TextStyle(color = TvColor.Ink45, fontSize = 14.sp, lineHeight = 20.sp)

    val Badge = TextStyle(color = TvColor.GoldBright, fontSize = 12.sp, fontWeight = FontWeight.Bold, lineHeight = 16.sp)
    /**
     * This is the same size as DetailTitle but drawn in GoldBright, with 6 sp of letter spacing
     * that pushes each character apart.
     */
    val Code = TextStyle(color = TvColor.GoldBright, fontSize = 56.sp, fontWeight = FontWeight.Bold, letterSpacing = 6.sp, lineHeight = 64.sp)

    /** 全部字阶。 */
    val all = listOf(DetailTitle, HeroTitle, PreviewTitle, PageTitle, FormTitle, Section, SearchInput, Body, Meta, Caption, Badge, Code)
}
