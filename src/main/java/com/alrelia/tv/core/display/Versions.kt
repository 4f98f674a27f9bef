/*
 * Turns a media item's resources into display text and decides which version to recommend and in
 * what order to list them. versionLines builds one version's display fields. rank feeds
 * bestVersion, and sortVersions uses that pick to pin the recommended version to the top.
 * seriesVersions and transferVersions first narrow a show to one season and then sort.
 * filmVersionGroups splits the sorted list into tier groups, and qualityTags summarises a whole
 * set. The keyword tables are matched against uppercased resource fields.
 */
package com.alrelia.tv.core.display

import com.alrelia.tv.core.api.MediaDetail
import com.alrelia.tv.core.api.Resource
import com.alrelia.tv.core.api.VersionFacts
import com.alrelia.tv.core.catalogue.coverageText
import com.alrelia.tv.core.catalogue.sizeText
import com.alrelia.tv.core.catalogue.versionsForSeason

/**
 * Keys are lowercase, and versionLines lowercases each audio tag before the lookup, so "Atmos" and
 * "ATMOS" both match.
 */
private val AUDIO_HIGHLIGHTS = mapOf(
    "atmos" to "杜比全景声", "dts:x" to "DTS:X", "truehd" to "TrueHD", "dts-hd" to "DTS-HD",
)
private val SPOKEN = listOf("国语", "粤语", "国粤双语", "国英双语")
/**
 * Table order is the ranking. index returns position + 1, so later entries rank higher and an
 * unlisted value scores 0; for example "4k" gives 4.
 */
private val RESOLUTIONS = listOf("SD", "720P", "1080P", "4K", "8K")
private val SOURCES = listOf("DVD", "HDTV", "WEB-DL", "BLURAY", "REMUX", "原盘")
private val HDRS = listOf("HDR10", "HDR10+", "DV")

/** 徽标代码转成显示文字；未知徽标为空 */
fun badgeText(badge: String): String = when (badge) {
    "DISC-4K" -> "4K原盘"
    "4K" -> "4K"
    "DV" -> "杜比视界"
    "DISC" -> "原盘"
    "DISC-1080P" -> "1080P原盘"
    "1080P" -> "1080P"
    "REMUX" -> "REMUX"
    else -> ""
}

/** DV 显示为杜比视界；SDR 空着不占位 */
fun hdrText(hdr: String): String = when (hdr.uppercase()) {
    "DV" -> "杜比视界"
    "SDR" -> ""
    else -> hdr
}

/** "4K REMUX · 杜比视界"——一个版本的标题，全空时用 fallback */
fun versionTitle(v: VersionFacts, fallback: String = ""): String =
    listOf(listOf(v.quality.uppercase(), v.source.uppercase()).filter { it.isNotEmpty() }.joinToString(" "),
           hdrText(v.hdr)).filter { it.isNotEmpty() }.joinToString(" · ").ifEmpty { fallback }

/**
 * Copies only quality, source and hdr, which is all versionTitle reads.
 */
fun Resource.facts(): VersionFacts = VersionFacts(quality = quality, source = source, hdr = hdr)

/** 剧集覆盖一句话："全 24 集" / "更新至 12 集 · 共 24 集" */
fun episodeScopeText(n: Int, total: Int, aired: Int): String = when {
    // Example: n=12, total=24, aired=12 fails here and matches the next branch as "更新至 12 集 · 共 24
    // 集". With aired=0 it falls through to "12/24 集".
    n > 0 && total > 0 && n >= total -> "全 $total 集"
    n > 0 && aired > 0 && aired < total && n >= aired -> "更新至 $n 集 · 共 $total 集"
    n > 0 && total > 0 -> "$n/$total 集"
    n > 0 -> "$n 集"
    else -> ""
}

/**
 * 版本三行。label = 裸文件名。
 */
fun versionLines(
    r: Resource, mediaId: String, season: Int? = null, episodeCount: Int = 0, aired: Int? = null,
): VersionLines {
    /**
     * The HDR label comes first, then recognised audio highlights in their original order. Unknown
     * audio tags are dropped, and SDR's empty label is filtered out.
     */
    val video = (listOf(hdrText(r.hdr)) + r.audio.mapNotNull { AUDIO_HIGHLIGHTS[it.lowercase()] })
        .filter { it.isNotEmpty() }.joinToString(" · ")
    /**
     * Only languages listed in SPOKEN are kept, followed by subtitles. An empty half is dropped,
     * so no stray separator is shown.
     */
    val spoken = listOf(r.audio.filter { it in SPOKEN }.joinToString(" / "), r.subtitles.joinToString(" / "))
        .filter { it.isNotEmpty() }.joinToString(" · ")
    // 覆盖：合集 > 本季已知集数 > 覆盖文本 > 按文件数
    var coverage = if (season != null) coverageText(r, mediaId, season, episodeCount) else ""
    val collection = r.collection ?: emptyList()
    /**
     * Season counts are keyed by the season number as a string. A missing or non-positive count
     * becomes 0, so the next fallback is tried.
     */
    val countKnown = if (season != null) r.episodeCounts?.get(season.toString())?.takeIf { it > 0 } ?: 0 else 0
    val airedCount = aired ?: 0
    /**
     * A collection overrides any coverage text already computed. Two collection entries display as
     * 3, because the count is size + 1.
     */
    if (collection.isNotEmpty()) coverage = "合集，含 ${collection.size + 1} 部"
    else if (countKnown > 0) coverage = episodeScopeText(countKnown, episodeCount, airedCount)
    else if (coverage.isEmpty())
        /**
         * A single non-directory entry reads as the main feature. Otherwise the entries are
         * counted.
         */
        coverage = if (r.episodes.size == 1 && !r.episodes[0].isDir) "正片"
                   else if (r.episodes.isNotEmpty()) "${r.episodes.size} 个文件或目录" else ""
    /**
     * For defaultSize, a positive r.defaultSize is formatted, zero or a negative value shows empty,
     * and null falls back to sizeText.
     */
    return VersionLines(
        defaultName = r.defaultName ?: "",
        quality = r.quality.uppercase().ifEmpty { "原版" },
        source = r.source.uppercase(),
        highlights = video, languages = spoken, scope = coverage,
        size = sizeText(r),
        defaultSize = r.defaultSize?.let { if (it > 0L) fileSizeText(it) else "" } ?: sizeText(r),
        // 名称区没有质量胶囊可退时才露裸文件名
        label = if (r.quality.isNotEmpty() || r.source.isNotEmpty()) "" else r.label,
    )
}

// ── 推荐：只看质量，大小不参与
private fun index(table: List<String>, value: String): Int { val i = table.indexOf(value.uppercase()); return if (i < 0) 0 else i + 1 }

/**
 * bestVersion compares these lists element by element. DV 1080P WEB-DL gives [4,3,3,3] and 4K
 * REMUX SDR gives [3,4,5,0], so the DV version wins on the first element.
 */
private fun rank(r: Resource): List<Int> {
    val hdr = r.hdr.uppercase(); val quality = r.quality.uppercase(); val source = r.source.uppercase()
    // 品质阶梯：杜比视界 > 4K > REMUX > 1080P > 其它 —— 画质由高到低
    val level = if (hdr == "DV") 4 else if (quality == "4K") 3 else if (source == "REMUX") 2 else if (quality == "1080P") 1 else 0
    return listOf(level, index(RESOLUTIONS, quality), index(SOURCES, source), index(HDRS, hdr))
}

/** 推荐版本 id（⭐好版）。剧跳过原盘；只有一版 null */
fun bestVersion(rs: List<Resource>, series: Boolean = false): String? {
    // With fewer than two versions there is no pick, and sortVersions then orders purely by size.
    if (rs.size < 2) return null
    // If every version is 原盘, the filter would leave nothing, so the full list is used instead.
    val pool = if (series) rs.filter { it.source.uppercase() != "原盘" }.ifEmpty { rs } else rs
    return pool.reduce { best, next ->
        val (br, nr) = rank(best) to rank(next)
        // The first differing element decides. A full tie keeps the current best, so the earliest
        // version wins.
        val nextWins = nr.zip(br).firstOrNull { (n, b) -> n != b }?.let { (n, b) -> n > b } ?: false
        if (nextWins) next else best
    }.id
}

/** 这一季能转存的版本：剧先砍到单季，按剧集规则排序 */
fun seriesVersions(d: MediaDetail, season: Int?): List<Resource> {
    val source = if (season != null) {
        // Season-tagged versions are placed ahead of untagged ones. Sorting preserves this order
        // among versions of equal size.
        val sv = versionsForSeason(d.resources, d.media.id, season)
        sv.tagged + sv.untagged
    } else d.resources
    return sortVersions(source, series = true)
}

/** 转存版本 sheet 的候选：剧先收成单季，电影保留全部版本 */
fun transferVersions(d: MediaDetail, season: Int?): List<Resource> =
    if (d.media.kind == "tv") seriesVersions(d, season) else d.resources

/** 推荐版本置顶；剧把原盘放后；其余按体积由大到小，同大小保持原顺序 */
fun sortVersions(rs: List<Resource>, series: Boolean = false): List<Resource> {
    // Sort keys, in order: recommended first, series 原盘 last, listedSize descending, and the
    // original index as an explicit stable tiebreak.
    val rec = bestVersion(rs, series)
    return rs.withIndex().sortedWith(
        compareBy<IndexedValue<Resource>> { if (it.value.id == rec) 0 else 1 }
            .thenBy { if (series && it.value.source.uppercase() == "原盘") 1 else 0 }
            .thenByDescending { listedSize(it.value) }.thenBy { it.index },
    ).map { it.value }
}

/** 列出的体积：自身大小为正时用它，否则退到默认文件大小，都没有为 0 */
private fun listedSize(r: Resource): Long = r.size.takeIf { it > 0L } ?: r.defaultSize ?: 0L

/**
 * The order sets the order of the groups. Any tier missing from this list is grouped under
 * "other".
 */
val TIER_ORDER = listOf("disc", "lossless", "high", "small", "other")

/** 档位名 */
fun tierLabel(tier: String): String = when (tier) {
    "lossless" -> "无损"
    "disc" -> "原盘"
    "high" -> "高码"
    "small" -> "10 GB 以内"
    else -> "其他"
}

/**
 * 选择页的版本面板：排在最前的头版单列在最上方，其余按档位分组往下列。
 * 不足两版或没有任何版本带档位时不分组。恒返回非空。
 */
fun filmVersionGroups(rs: List<Resource>): List<Pair<String, List<Resource>>> {
    // The top version always gets its own group labelled "", even if it has a tier. Example: [A, B
    // high, C "x"] gives "" [A], 高码 [B], 其他 [C]. Empty tiers are skipped.
    val ordered = sortVersions(rs)
    if (ordered.size < 2 || ordered.none { it.tier != null }) return listOf("" to ordered)
    val (top, rest) = ordered.first() to ordered.drop(1)
    val grouped = mutableListOf("" to listOf(top))
    TIER_ORDER.forEach { t -> rest.filter { (it.tier ?: "other").let { x -> if (x in TIER_ORDER) x else "other" } == t }
        .takeIf { it.isNotEmpty() }?.let { grouped += tierLabel(t) to it } }
    return grouped
}

/**
 * 原盘标签：按原盘版本的最高画质命名；没有原盘为 null。
 */
private fun discLabel(rs: List<Resource>): String? {
    val disc = rs.filter { it.source == "原盘" }
    return when {
        // 8K discs are labelled 4K原盘 as well.
        disc.any { it.quality.uppercase() in listOf("4K", "8K") } -> "4K原盘"
        disc.any { it.quality.uppercase() == "1080P" } -> "1080P原盘"
        disc.isNotEmpty() -> "原盘"
        else -> null
    }
}

/**
 * Tags appear in this fixed order, each at most once. An empty input yields no tags.
 */
fun qualityTags(rs: List<Resource>): List<String> = listOfNotNull(
    discLabel(rs),
    if (rs.any { it.hdr.uppercase() == "DV" }) "杜比视界" else null,
    if (rs.any { it.quality.uppercase() == "4K" }) "4K" else null,
    if (rs.any { it.source.uppercase() == "REMUX" }) "REMUX" else null,
    if (rs.any { it.quality.uppercase() == "1080P" }) "1080P" else null,
)
