/*
 * Builds the display data for a media detail screen: season tabs, per-season version lists,
 * coverage summaries, file labels, file groups and the default file selection. Everything rests on
 * ownership: fileOwner assigns each file or episode tag to its own non-empty mediaId or else to
 * the resource's. versionSeasons uses that to find the seasons a resource holds for one work.
 * seasonTabs, defaultSeason, versionsForSeason and coverageText are built on it. The functions
 * keep no state and can be called in any order.
 */
package com.alrelia.tv.core.catalogue

import com.alrelia.tv.core.api.EpisodeTag
import com.alrelia.tv.core.api.MediaDetail
import com.alrelia.tv.core.api.Resource
import com.alrelia.tv.core.api.Season
import com.alrelia.tv.core.api.SourceFile
import com.alrelia.tv.core.display.bytesText

/**
 * Season 0 is the specials season; every other number, negatives included, gets the numbered name.
 */
private fun seasonName(n: Int): String = if (n == 0) "特别篇" else "第 $n 季"

private fun pad(n: Int): String = n.toString().padStart(2, '0')
/**
 * Both bounds null makes episodeFrom!! throw, so callers here use these helpers only after
 * checking episodeFrom is non-null.
 */
private fun SourceFile.lastEpisode(): Int = episodeTo ?: episodeFrom!!
private fun EpisodeTag.lastEpisode(): Int = episodeTo ?: episodeFrom!!

/**
 * 文件归属的作品 id：文件自带且非空的 mediaId，否则归本资源。
 */
fun fileOwner(r: Resource, f: SourceFile): String =
    f.mediaId?.takeIf { it.isNotEmpty() } ?: r.mediaId

/** 同上 —— 元数据分集按归属分组用。 */
fun fileOwner(r: Resource, f: EpisodeTag): String =
    f.mediaId?.takeIf { it.isNotEmpty() } ?: r.mediaId

/**
 * 本资源存在哪些季——按元数据分集归属取；不带季号的分集不计入。
 * 结果去重并升序。
 */
fun versionSeasons(r: Resource, mediaId: String): List<Int> =
    r.episodes.filter { fileOwner(r, it) == mediaId }
        .mapNotNull { it.season }.distinct().sorted()

/**
 * 指定季号对应的季标签；season 为 null 时返回 null。
 */
fun seasonTab(detail: MediaDetail, season: Int?): SeasonTab? =
    if (season == null) null
    else seasonTabs(detail.seasons, detail.resources, detail.media.id).firstOrNull { it.number == season }

/**
 * 季标签：元数据的季总表 + 各资源（本作品）存在的季，补齐季总表里没有的季。
 * 按季号排序；特别季（0）排在末尾。
 */
fun seasonTabs(seasons: List<Season>, resources: List<Resource>, mediaId: String): List<SeasonTab> {
    // Keyed by season number, so metadata seasons keep their name and count, and resource-derived
    // seasons only fill gaps with an episode count of 0.
    val tabs = linkedMapOf<Int, SeasonTab>()
    for (s in seasons) {
        tabs[s.number] = SeasonTab(s.number, s.name.ifEmpty { seasonName(s.number) }, s.episodeCount, s.aired)
    }
    for (r in resources) {
        for (n in versionSeasons(r, mediaId)) {
            if (n !in tabs) tabs[n] = SeasonTab(n, seasonName(n), 0)
        }
    }
    // Specials go after every numbered season, so tab numbers 0, 2, 1 sort to 1, 2, 0.
    return tabs.values.sortedWith { a, b ->
        when {
            a.number == 0 && b.number != 0 -> 1
            b.number == 0 && a.number != 0 -> -1
            else -> a.number.compareTo(b.number)
        }
    }
}

/** 分集计数（季号→集数）转"第 1 季 12 集 · 第 2 季 12 集"概览；非数字季号与 0 集略去，特别篇排末尾 */
fun episodeCountsText(counts: Map<String, Int>): String =
    counts.mapNotNull { (k, v) -> k.toIntOrNull()?.takeIf { it >= 0 && v > 0 && k.all(Char::isDigit) }?.let { it to v } }
        .sortedWith { a, b -> (if (a.first == 0) Int.MAX_VALUE else a.first) .compareTo(if (b.first == 0) Int.MAX_VALUE else b.first) }
        .joinToString(" · ") { (n, c) -> "${seasonName(n)} $c 集" }

/** 默认季标签：有文件的最大正季号；无文件时取第 1 季，没有第 1 季则取首个标签 */
fun defaultSeason(tabs: List<SeasonTab>, resources: List<Resource>, mediaId: String): Int? =
    resources.flatMap { versionSeasons(it, mediaId) }.filter { it > 0 }.maxOrNull()
        ?: if (tabs.any { it.number == 1 }) 1 else tabs.firstOrNull()?.number

/** 某季（季号匹配）的版本列表；没有任何季信息的资源另列 */
fun versionsForSeason(resources: List<Resource>, mediaId: String, season: Int): SeasonVersions =
    SeasonVersions(
        resources.filter { season in versionSeasons(it, mediaId) },
        resources.filter { versionSeasons(it, mediaId).isEmpty() }
    )

/** 某季指定版本的覆盖描述：区间合并，首集从 1 起且尾集达标即"全 N 集" */
fun coverageText(r: Resource, mediaId: String, season: Int, episodeCount: Int): String {
    // Only tags owned by mediaId in the requested season count; no such tags gives an empty
    // string.
    val eps = r.episodes.filter { fileOwner(r, it) == mediaId && it.season == season }
    if (eps.isEmpty()) return ""
    val ranges = eps.filter { it.episodeFrom != null }
        .map { it.episodeFrom!! to it.lastEpisode() }
        .sortedBy { it.first }
    // Tags exist for the season, but none carries an episode number.
    if (ranges.isEmpty()) return "整季目录"
    val merged = mutableListOf<IntArray>()
    for ((f, t) in ranges) {
        val last = merged.lastOrNull()
        // Ranges that touch or overlap are joined, since they are sorted by start. For example,
        // (1,3), (4,6) and (8,8) become [1,6] and [8,8], and with episodeCount 10 the text is
        // "E1–6, E8 / 10".
        if (last != null && f <= last[1] + 1) last[1] = maxOf(last[1], t)
        else merged.add(intArrayOf(f, t))
    }
    // A single merged range from episode 1 (or lower) up to at least the season count, e.g. [1,12]
    // with 12, gives the full-season text.
    if (episodeCount > 0 && merged.size == 1 && merged[0][0] <= 1 && merged[0][1] >= episodeCount)
        return "全 $episodeCount 集"
    val text = merged.joinToString(", ") { (f, t) -> if (f == t) "E$f" else "E$f–$t" }
    return if (episodeCount > 0) "$text / $episodeCount" else text
}

/** 单个文件的标签：单集文件为 SxxExx，其余为季名 + 集范围，目录另注 */
fun fileLabel(f: SourceFile): String {
    // A file without a season number gets an empty label.
    val season = f.season ?: return ""
    val base = seasonName(season)
    val from = f.episodeFrom
    val s = when {
        from == null -> base
        // A single-episode file that is not a directory, e.g. season 1 episode 3, gives "S01E03".
        !f.isDir && f.lastEpisode() == from -> "S${pad(season)}E${pad(from)}"
        f.lastEpisode() == from -> "$base · E$from"
        else -> "$base · E$from–${f.lastEpisode()}"
    }
    return if (f.isDir) "$s（目录）" else s
}

/**
 * Sort key: numbered seasons ascending, specials at 9999 and unseasoned files at 10000, so both
 * end up last.
 */
private fun fileGroupOrder(f: SourceFile): Int {
    val s = f.season ?: return 10000
    return if (s == 0) 9999 else s
}

/**
 * 文件分组：
 * - 多作品资源：按文件归属的作品名分组，本作品在前，未知归属归"其他"
 * - 单作品且有季号：按季分组，特别篇与未标季的排末尾
 * - 均未标季：不分组
 */
fun fileGroups(
    r: Resource, files: List<SourceFile>, mediaId: String, mediaTitle: String,
): List<FileGroup> {
    // A linked map, so groups come out in the order their keys were first added.
    val buckets = linkedMapOf<String, MutableList<SourceFile>>()
    fun add(key: String, f: SourceFile) = buckets.getOrPut(key) { mutableListOf() }.add(f)
    val collection = r.collection.orEmpty()
    when {
        collection.isEmpty() ->
            if (files.none { it.season != null }) return listOf(FileGroup("", files))
            else for (f in files.sortedBy { fileGroupOrder(it) }) add(f.season?.let(::seasonName) ?: "未标注季集", f)
        else -> {
            // A collection entry with the same id as mediaId replaces mediaTitle in this lookup.
            val names = mapOf(mediaId to mediaTitle) + collection.associate { it.id to it.title }
            // 主条目无文件也占位保持首位
            buckets[mediaTitle] = mutableListOf()
            // Files whose owner is neither this work nor a collection member share one fallback
            // group.
            for (f in files) add(names[fileOwner(r, f)] ?: "其他", f)
        }
    }
    // Empty buckets are dropped, including the main placeholder when this work has no files.
    return buckets.filterValues { it.isNotEmpty() }.map { (n, fs) -> FileGroup(n, fs) }
}

/**
 * 默认预选：本作品指定季的文件；该季无文件则取本作品全部文件，仍为空则全选。
 */
fun preselect(r: Resource, files: List<SourceFile>, mediaId: String, season: Int?): List<String> {
    val own = files.filter { fileOwner(r, it) == mediaId }
    // Falls back to all owned files when the season matches none. The next line falls back to
    // every file when nothing is owned.
    val pick = own.filter { season == null || it.season == season }
        .ifEmpty { own }
    return pick.map { it.id }.ifEmpty { files.map { it.id } }  // 防全空
}

/** 体积展示：为 0 时按是否含目录给出说明 */
fun sizeText(r: Resource): String = when {
    // A non-zero size is shown directly; at zero, the text depends on whether any episode tag is a
    // directory.
    r.size != 0L -> bytesText(r.size)
    r.episodes.any { it.isDir } -> "含目录，体积以 115 为准"
    else -> "体积未知"
}

/** 资源说明行标签：来源、编码、HDR、音轨与字幕，去掉空项 */
fun detailTags(r: Resource): List<String> =
    (listOf(r.source, r.videoCodec, r.hdr) + r.audio + r.subtitles)
        .filter { it.isNotEmpty() }
