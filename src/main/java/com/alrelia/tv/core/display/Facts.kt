/*
 * Turns a Media record, and optionally its seasons, into short display strings for detail pages
 * and list rows. Lookup tables map region codes and genre ids to Chinese names. Every builder
 * joins its pieces through join, which drops empty ones so a missing field leaves no stray
 * separator.
 */
package com.alrelia.tv.core.display

import com.alrelia.tv.core.api.Media
import com.alrelia.tv.core.api.Season

/** Tint fallback. */
const val DEFAULT_TINT = "#2a180d"

/**
 * Anchored at both ends, so only a hash followed by exactly six hex digits passes. Shorter or
 * eight-digit forms are rejected.
 */
private val TINT = Regex("^#[0-9a-fA-F]{6}$")

/** The resolved poster tint: the server value if valid, else the default. */
fun tintOf(m: Media): String = if (m.tint.matches(TINT)) m.tint else DEFAULT_TINT

/** Poster tint as an opaque ARGB color, or `null` when [hex] is not a
 * `#rrggbb` value. */
fun parseTint(hex: String): Long? {
    if (!TINT.matches(hex)) return null
    // Parses the six digits as RGB, then ORs in full alpha, so #00ff00 becomes 0xFF00FF00.
    val rgb = hex.substring(1).toLong(16)
    return 0xFF000000L or rgb
}

// 极简本地化：常见地区码直接给中文名，其余按系统区域名回退。
private val regions: Map<String, String> = mapOf(
    "CN" to "中国大陆", "HK" to "中国香港", "TW" to "中国台湾",
    "US" to "美国", "GB" to "英国", "JP" to "日本", "KR" to "韩国",
    "FR" to "法国", "DE" to "德国", "CA" to "加拿大", "AU" to "澳大利亚",
    "ES" to "西班牙", "IT" to "意大利", "TH" to "泰国", "IN" to "印度",
    "RU" to "俄罗斯", "SU" to "苏联",
)

fun regionName(code: String): String {
    // Table names win. Locale may throw on a code it rejects or return a blank name, and both
    // cases fall back to the raw code.
    regions[code]?.let { return it }
    return try {
        val name = java.util.Locale.Builder().setRegion(code).build()
            .getDisplayCountry(java.util.Locale.SIMPLIFIED_CHINESE)
        name.ifBlank { code }
    } catch (_: Exception) {
        code
    }
}

private val genres: Map<Int, String> = mapOf(
    28 to "动作", 12 to "冒险", 16 to "动画", 35 to "喜剧", 80 to "犯罪",
    99 to "纪录", 18 to "剧情", 10751 to "家庭", 14 to "奇幻", 36 to "历史",
    27 to "恐怖", 10402 to "音乐", 9648 to "悬疑", 10749 to "爱情", 878 to "科幻",
    10770 to "电视电影", 53 to "惊悚", 10752 to "战争", 37 to "西部",
    10759 to "动作冒险", 10762 to "儿童", 10763 to "新闻", 10764 to "真人秀",
    10765 to "科幻奇幻", 10766 to "肥皂剧", 10767 to "脱口秀", 10768 to "战争政治",
)

/**
 * Ids missing from the table are dropped, so the result can be shorter than the input.
 */
fun genreNames(ids: List<Int>): List<String> = ids.mapNotNull { genres[it] }

/** 类别名（电影/剧集/动画）。 */
fun kindLabel(m: Media): String {
    // The animation genre outranks kind, so an animated series is labelled 动画, not 剧集.
    if (16 in m.genres) return "动画"
    return if (m.kind == "tv") "剧集" else "电影"
}

fun yearOf(m: Media): String = m.releaseDate.take(4)

/** Display-form rating, blank when absent or not positive. Shows one fixed
 * decimal: 9 prints as "9.0", not "9". */
fun ratingText(m: Media): String {
    // Blank for non-numeric text, NaN, infinities, zero and negatives. Locale.ROOT keeps a dot as
    // the decimal mark on every device.
    val r = m.rating.toDoubleOrNull() ?: return ""
    if (!r.isFinite() || r <= 0) return ""
    return "%.1f".format(java.util.Locale.ROOT, r)
}

private fun join(parts: List<String>, sep: String): String =
    parts.filter { it.isNotEmpty() }.joinToString(sep)

/** 详情页信息行。剧集只统计季号大于 0 的季。 */
fun mediaFacts(m: Media, seasons: List<Season> = emptyList()): String {
    val region = join(m.regions.take(2).map { regionName(it) }, " / ")
    val scale = if (m.kind == "tv") {
        // Seasons numbered 0 or below count toward neither total. For example, seasons 0, 1 and 2
        // with 10 episodes each give 共 2 季 · 20 集.
        val real = seasons.filter { it.number > 0 }
        val eps = real.sumOf { it.episodeCount }
        if (real.isNotEmpty()) join(listOf("共 ${real.size} 季", if (eps > 0) "$eps 集" else ""), " · ") else ""
    } else if (m.runtime > 0) "${m.runtime} 分钟" else ""
    val gs = join(genreNames(m.genres).take(2), " / ")
    return join(listOf(yearOf(m), region, scale, gs), " · ")
}

/** 列表副标题。 */
fun rowFacts(m: Media): String =
    join(listOf(yearOf(m), m.regions.firstOrNull()?.let { regionName(it) } ?: "", kindLabel(m)), " · ")
