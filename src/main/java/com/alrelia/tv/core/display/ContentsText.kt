/*
 * Builds display strings and the episode grid for a version's contents listing. episodeNumbers
 * expands each episode range and removes duplicates, and the season helpers (seasonCount,
 * groupCount, paneCount, seasonHeadline, gridCells) are built on it. shouldHave lowers the
 * expected count to the aired count while a season is still airing. versionContentsSummary reduces
 * a whole listing to one name-and-size pair using fileSizeText and filePath. No state is shared.
 */
package com.alrelia.tv.core.display

import com.alrelia.tv.core.api.ContentEpisode
import com.alrelia.tv.core.api.ContentFile
import com.alrelia.tv.core.api.ContentGroup
import com.alrelia.tv.core.api.ContentViews
import com.alrelia.tv.core.api.VersionContents
import java.util.Locale

/** 版本目录（Contents）的显示文字与判读。 */

/** 分组内所有集号，展开集段后去重升序。 */
fun episodeNumbers(g: ContentGroup): List<Int> =
    g.episodes.flatMap { (it.from..it.to).toList() }.toSortedSet().toList()

/** 分组名。 */
fun groupLabel(g: ContentGroup): String = when (g.kind) {
    "season" -> if (g.season == 0) "特别篇" else "第 ${g.season ?: 0} 季"
    "main" -> "正片"
    "extras" -> "花絮"
    "subtitles" -> "字幕"
    else -> "其他"
}

/** 已收集数：集号 ≥ 1 且不超过 expected（expected ≤ 0 时不设上限）。 */
fun seasonCount(g: ContentGroup): Int =
    episodeNumbers(g).count { it >= 1 && (g.expected <= 0 || it <= g.expected) }

/** 这一季现在该有几集：已播数在 1 到 expected 之间时取已播数，否则取 expected。 */
private fun shouldHave(g: ContentGroup): Int {
    if (g.expected <= 0) return 0
    val aired = g.aired ?: 0
    // Expected 12 and aired 8 gives 8; aired null, 0, or 12 or more gives 12.
    return if (aired in 1..<g.expected) aired else g.expected
}

/** 缺集叙述：连续的集号合成一段，超过 5 段时只列前 5 段并注明总数。 */
fun missingText(missing: List<Int>): String {
    val list = missing.toSortedSet().toList()
    if (list.isEmpty()) return ""
    val runs = mutableListOf<IntArray>()
    for (n in list) {
        val last = runs.lastOrNull()
        // The list is sorted and free of duplicates, so a number one past the last run's end
        // extends that run in place: [1,2,3,5] becomes the runs 1–3 and 5.
        if (last != null && n == last[1] + 1) last[1] = n else runs += intArrayOf(n, n)
    }
    fun run(r: IntArray) = if (r[0] == r[1]) "${r[0]}" else "${r[0]}–${r[1]}"
    // Only five runs are printed, but the total counts single episodes: 1,2,4,6,8,10,12 prints 1–2
    // through 10 followed by "等 7 集".
    return if (runs.size > 5) "缺第 ${runs.take(5).joinToString("、") { run(it) }} 等 ${list.size} 集"
    else "缺第 ${runs.joinToString("、") { run(it) }} 集"
}

/** 分组行尾的数量：季组为已收集数，其它组为文件与文件夹总数。 */
fun groupCount(g: ContentGroup): String =
    if (g.kind == "season") {
        if (!g.listed) "" else seasonCount(g).let { count ->
            // 有缺集时显示 n/m（m = 现在该有几集）。
            val due = shouldHave(g)
            // Shows "n/m" only when episodes are missing and expected is known; 6 owned while 8
            // have aired gives "6/8".
            if (g.missing.isEmpty() || due <= 0) count.toString()
            else "$count/$due"
        }
    } else "${g.files.size + g.folders.size}"

/** 季组收齐（非连载中、无缺集、已收集数达到 expected）时显示 `全 n 集`，否则同 [groupCount]。 */
fun paneCount(g: ContentGroup): String {
    if (g.kind != "season" || !g.listed || g.expected <= 0) return groupCount(g)
    // True while a season is airing, meaning aired is between 1 and expected − 1; such a season
    // never gets the "全 n 集" label.
    val airing = (g.aired ?: 0) in 1..<g.expected
    val owned = seasonCount(g)
    return if (!airing && g.missing.isEmpty() && owned >= g.expected) "全 $owned 集"
    else groupCount(g)
}

/** 季组标题：集数范围与缺集叙述，空项略去，以 ` · ` 连接。 */
fun seasonHeadline(g: ContentGroup): String =
    listOf(episodeScopeText(seasonCount(g), g.expected, g.aired ?: 0), missingText(g.missing))
        .filter { it.isNotEmpty() }.joinToString(" · ")

/** 集格标签：`第 8 集` / `第 9–10 集`。 */
fun episodeLabel(e: ContentEpisode): String =
    if (e.from == e.to) "第 ${e.from} 集" else "第 ${e.from}–${e.to} 集"

/** 文件相对路径：`目录 / 文件名`，无目录时只有文件名。 */
fun filePath(f: ContentFile): String = if (f.dir.isEmpty()) f.name else "${f.dir} / ${f.name}"

/** 字节数转可读大小（四舍五入同 JS 的 Math.round）：≥1024MB 换 GB、≥1MB 换 MB、<1MB 换 KB（不低于 1）。 */
fun fileSizeText(bytes: Long): String {
    val mb = bytes / 1048576.0
    return when {
        bytes >= 1024 * 1048576L -> "%.1f GB".format(Locale.US, bytes / 1073741824.0)
        bytes >= 1048576L -> {
            // A size just under 1 GB can round up to 1024 MB, and it is then shown in GB instead.
            val r = (mb + 0.5).toLong() // 半数向上取整
            if (r >= 1024) "%.1f GB".format(Locale.US, bytes / 1073741824.0) else "$r MB"
        }
        else -> {
            // Zero bytes still shows as 1 KB. From about 1023.5 KB the result would round to 1024,
            // so it is printed in MB and shows "1 MB".
            val r = ((bytes / 1024.0) + 0.5).toLong().coerceAtLeast(1)
            if (r >= 1024) "${mb.roundHalfUp()} MB" else "$r KB"
        }
    }
}

private fun Double.roundHalfUp(): Long = (this + 0.5).toLong()

/**
 * 版本目录摘要：目录被截断、有未列出的分组或文件夹、或是合集时返回 null；
 * 剧集取目录名与总大小（缺省时用 [fallback]），两者皆空返回 null；
 * 其它取正片中最大的文件。
 */
fun versionContentsSummary(
    contents: VersionContents,
    mediaKind: String,
    collection: Boolean,
    fallback: VersionContentsSummary? = null,
): VersionContentsSummary? {
    if (contents.truncated) return null
    if (contents.groups.any { !it.listed || it.folders.any { folder -> !folder.listed } }) return null
    if (collection) return null
    if (mediaKind == "tv") {
        // The name and the size each fall back separately, so a blank name with a known size still
        // gives a summary.
        val name = contents.name.takeIf { it.isNotBlank() }
            ?: fallback?.name.orEmpty()
        val size = if (contents.size > 0) fileSizeText(contents.size)
        else fallback?.size.orEmpty()
        return if (name.isNotEmpty() || size.isNotEmpty()) VersionContentsSummary(name, size) else null
    }
    val main = contents.groups.asSequence()
        .filter { it.kind == "main" }
        .flatMap { it.files.asSequence() }
        .maxByOrNull { it.size }
        ?: return null
    val size = if (main.size > 0) fileSizeText(main.size) else ""
    return VersionContentsSummary(filePath(main), size)
}

/** 字幕语言去重拼接（`中、双语`）。 */
fun subtitleLangs(files: List<ContentFile>): String =
    files.map { it.lang }.filter { it.isNotEmpty() }.distinct().joinToString("、")

/** 配额注脚。 */
fun viewsText(v: ContentViews): String =
    if (v.limit == null) "" else "24 小时内已查看 ${v.used}/${v.limit} 个版本的目录"

fun contentsLimitLine(limit: Int?): String =
    if (limit == null) "查看目录不限" else "查看目录 24 小时 $limit 个版本"

/** 集格：已有 / 缺集 / 未播（晚于已播集数）/ 空。 */
fun gridCells(g: ContentGroup): List<GridCell> {
    val have = episodeNumbers(g).toSet()
    val missing = g.missing.toSet()
    val aired = g.aired ?: 0
    // The grid covers at least expected cells and extends to the highest owned episode. Owning 14
    // of an expected 12 gives 14 cells, and expected 0 with nothing owned gives none.
    val max = maxOf(g.expected, have.maxOrNull() ?: 0)
    return (1..max).map { n ->
        GridCell(
            n,
            when {
                have.contains(n) -> GridCell.State.Have
                missing.contains(n) -> GridCell.State.Missing
                // Owned and missing numbers keep their state even past the aired count; Unaired
                // applies only when aired is positive.
                aired > 0 && n > aired -> GridCell.State.Unaired
                else -> GridCell.State.Absent
            },
        )
    }
}

/** 默认展开的分组：优先选定季的季组，其次第一个季组，都没有则为 0。 */
fun openingGroup(groups: List<ContentGroup>, season: Int?): Int {
    if (season != null) {
        val hit = groups.indexOfFirst { it.kind == "season" && it.season == season }
        if (hit >= 0) return hit
    }
    // With no season group, indexOfFirst returns −1, which maxOf turns into index 0.
    return maxOf(0, groups.indexOfFirst { it.kind == "season" })
}
