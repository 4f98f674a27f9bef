package com.alrelia.tv.core.display

/** 首页频道：空 key=推荐，其余按类型。 */
val channels: List<Pair<String, String>> =
    listOf("" to "推荐", "movie" to "电影", "tv" to "剧集", "animation" to "动画")

/** Hero 自动轮播间隔（ms）。 */
const val HERO_INTERVAL_MS = 6000L

/** 自动轮播下一张：取模回绕；count≤0 恒 0。 */
fun nextSlide(index: Int, count: Int): Int = if (count > 0) (index + 1) % count else 0

/** 上一张/左方向：前移并回绕。 */
fun prevSlide(index: Int, count: Int): Int = if (count > 0) (index - 1 + count) % count else 0
