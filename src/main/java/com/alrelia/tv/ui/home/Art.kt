package com.alrelia.tv.ui.home

import androidx.compose.ui.graphics.Color

/**
 * 影视卡配色/图片。
 */
private data class Art(
    /** 海报图 URL；没有时为 null。 */
    val url: String?,
    /** 主色调。 */
    val tint: Color,
)
