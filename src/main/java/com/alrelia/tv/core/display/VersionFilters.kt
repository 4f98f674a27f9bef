/*
 * Filters a list of Resource versions along two dimensions, resolution and type, where an empty
 * value in VersionFilter means no restriction. resolutionOf and typeOf classify each version, and
 * filterVersions applies both dimensions together. filterRows turns the values present in the list
 * into chip rows. settleFilter repairs a filter after the list changes, and filteredFilmGroups and
 * filterCaption present the result. Any field string other than "resolution" is treated as type,
 * both here and in with.
 */
package com.alrelia.tv.core.display

import com.alrelia.tv.core.api.Resource

/** 分辨率维度的规范 (key,label) 次序。 */
private val RESOLUTIONS = listOf("4k" to "4K", "1080p" to "1080P", "other" to "其他")

/**
 * 版本的分辨率档:先做大小写规整,8K/4K→"4k"、1080P→"1080p",其余一律归 "other"。
 */
fun resolutionOf(r: Resource): String = when (r.quality.uppercase()) {
    "8K", "4K" -> "4k"
    "1080P" -> "1080p"
    else -> "other"
}

/** 版本类型键:已知 tier(在 [TIER_ORDER] 内)直返自身,未知或缺失一律 "other"。 */
fun typeOf(r: Resource): String = r.tier?.takeIf { it in TIER_ORDER } ?: "other"

/** 版本是否匹配筛选:"" 不限;其它=精确匹配该维度。 */
private fun matches(r: Resource, f: VersionFilter): Boolean =
    (f.resolution.isEmpty() || resolutionOf(r) == f.resolution) &&
    (f.type.isEmpty() || typeOf(r) == f.type)

/** 按当前筛选过滤后的版本。 */
fun filterVersions(rs: List<Resource>, f: VersionFilter) = rs.filter { matches(it, f) }

/** 该维度的取值函数。 */
private fun classOf(field: String): (Resource) -> String = if (field == "resolution") ::resolutionOf else ::typeOf

/** 各维度持有版本的规范 (key,label) 对:分辨率按 [RESOLUTIONS] 次序;类型按 [TIER_ORDER] 次序,label 用 [tierLabel]。 */
private fun held(rs: List<Resource>, field: String): List<Pair<String, String>> {
    val of = classOf(field)
    val heldKeys = rs.map(of).toSet()
    // Resolution pairs keep RESOLUTIONS order and type pairs keep TIER_ORDER order, so chips never
    // follow the list's order.
    return if (field == "resolution") RESOLUTIONS.filter { it.first in heldKeys }
    else TIER_ORDER.filter { it in heldKeys }.map { it to tierLabel(it) }
}

private fun pick(f: VersionFilter, field: String) =
    if (field == "resolution") f.resolution else f.type

/** 构造某维度的筛选行,不足两种取值时不出行。各 chip 的 count=叠加其它维度筛选后该取值的版本数。 */
private fun filterRow(list: List<Resource>, filter: VersionFilter, field: String, title: String): FilterRow? {
    val heldPairs = held(list, field)
    // A row with only one held value offers no choice, so it returns null and listOfNotNull drops
    // it.
    if (heldPairs.size < 2) return null
    // Counts apply only the other dimension's filter, so each chip shows what would remain if
    // picked. For example, with type "x" selected, the 4K chip counts the type-x versions in 4k,
    // whatever resolution is currently chosen.
    val otherF = if (field == "resolution") VersionFilter(type = filter.type) else VersionFilter(resolution = filter.resolution)
    val viewForCount = filterVersions(list, otherF)
    val of = classOf(field)
    return FilterRow(field = field, name = title, chips = listOf(
        FilterChip("", "全部", viewForCount.size, pick(filter, field) == "", viewForCount.size > 0)
    ) + heldPairs.map { (key, label) ->
        val n = viewForCount.count { of(it) == key }
        FilterChip(key, label, n, pick(filter, field) == key, n > 0)
    })
}

/** 当前可用的维度筛选行,固定次序:分辨率、类型。 */
fun filterRows(rs: List<Resource>, f: VersionFilter): List<FilterRow> = listOfNotNull(
    filterRow(rs, f, "resolution", "分辨率"),
    filterRow(rs, f, "type", "类型"))

private fun stillHeld(present: Set<String>, rs: List<Resource>, f: VersionFilter, field: String): Boolean {
    // A dimension without a visible row is reset to "", even if its value matched.
    if (field !in present) return false
    val h = held(rs, field)
    return h.any { it.first == pick(f, field) }
}

/** 保留在 [rs] 上仍有效的筛选值,无效的维度退回全部;结果为空时先清类型,仍空则整体重置。 */
fun settleFilter(rs: List<Resource>, f: VersionFilter): VersionFilter {
    // Which rows exist depends only on rs, because held ignores the filter, so VersionFilter.all
    // only affects counts that are discarded here.
    val present = filterRows(rs, VersionFilter.all).map { it.field }.toSet()
    var nf = VersionFilter(
        resolution = if (stillHeld(present, rs, f, "resolution")) f.resolution else "",
        type = if (stillHeld(present, rs, f, "type")) f.type else "")
    // If resolution "4k" and type "x" are each held but no 4k version has type "x", type is
    // cleared and 4k is kept. An empty rs ends in VersionFilter.all.
    if (filterVersions(rs, nf).isEmpty()) nf = nf.copy(type = "")
    return if (filterVersions(rs, nf).isEmpty()) VersionFilter.all else nf
}

/**
 * 筛选后的版本视图:类型不限时按 [filmVersionGroups] 分组;选了具体类型则为单一扁平组(key 为 "")。
 */
fun filteredFilmGroups(rs: List<Resource>, f: VersionFilter): List<Pair<String, List<Resource>>> {
    val view = filterVersions(rs, f)
    // A chosen type yields one flat group keyed "" and sorted by sortVersions.
    return if (f.type.isNotEmpty()) listOf("" to sortVersions(view))
    else filmVersionGroups(view)
}

/** 当前筛选的简短描述(分辨率 · 类型),无筛选时为空。 */
fun filterCaption(f: VersionFilter): String = listOf(
    when {
        f.resolution.isEmpty() -> ""
        // "other" gets a dimension-specific caption instead of the bare row label, so the two
        // "other" values read differently. For example, resolution "4k" with type "" gives the
        // caption "4K".
        f.resolution == "other" -> "其他分辨率"
        else -> RESOLUTIONS.firstOrNull { it.first == f.resolution }?.second ?: ""
    },
    when {
        f.type.isEmpty() -> ""
        f.type == "other" -> "其他类型"
        else -> tierLabel(f.type)
    },
).filter { it.isNotEmpty() }.joinToString(" · ")

/** 返回把 [field] 维度设为 [key] 的筛选。 */
fun VersionFilter.with(field: String, key: String): VersionFilter =
    if (field == "resolution") copy(resolution = key) else copy(type = key)
