/*
 * Converts a library query map into LibraryFilters, and turns filters back into query maps and a
 * readable summary. Each filter is checked against a closed option list: a value is kept only when
 * it matches a key there, and anything else becomes "". parseFilters and filtersQuery round-trip,
 * since parsed filters re-serialize with their defaults dropped. catalogQuery is the same except
 * that it always sends sort. Year options depend on currentYear, so the same currentYear should be
 * passed to parseFilters and filterSummary, or a year value valid for one may be dropped by the
 * other.
 */
package com.alrelia.tv.core.catalogue

import com.alrelia.tv.core.display.regionName

// Cap on the free-text search length.
private const val MAX_Q = 200

// region codes are "|"-joined into ONE query param — bound the list (codes are
// DE-DUPED in parseFilters; this caps the UNIQUE count).
private const val MAX_REGIONS = 12

// ── Closed option sets (first = value put on the query, second = label) ──
val kindOptions: List<Pair<String, String>> = listOf(
    "" to "全部",
    "movie" to "电影",
    "tv" to "剧集",
    "animation" to "动画",
)

// The genre PRESETS: key, label, and the genre ids each preset covers. A
// preset may merge a few adjacent genres, hence one key → several ids.
val genrePresets: List<Triple<String, String, List<Int>>> = listOf(
    Triple("action", "动作", listOf(28, 10759)),
    Triple("comedy", "喜剧", listOf(35)),
    Triple("romance", "爱情", listOf(10749)),
    Triple("scifi", "科幻", listOf(878, 10765)),
    Triple("mystery", "悬疑", listOf(9648)),
    Triple("thriller", "惊悚", listOf(53)),
    Triple("crime", "犯罪", listOf(80)),
    Triple("horror", "恐怖", listOf(27)),
    Triple("fantasy", "奇幻", listOf(14, 10765)),
    Triple("adventure", "冒险", listOf(12, 10759)),
    Triple("war", "战争", listOf(10752, 10768)),
    Triple("history", "历史", listOf(36)),
    Triple("drama", "剧情", listOf(18)),
    Triple("family", "家庭", listOf(10751)),
    Triple("documentary", "纪录", listOf(99)),
    Triple("variety", "综艺", listOf(10764, 10767)),
)

// Preset key → label pairs, in preset order.
val genreOptions: List<Pair<String, String>> = genrePresets.map { it.first to it.second }

/**
 * Supplies the labels used in filterSummary only. parseFilters checks just the two-letter shape,
 * so a well-formed code missing from this list is still kept and then named through regionName.
 */
val regionOptions: List<Pair<String, String>> = listOf(
    "CN" to "大陆", "HK" to "香港", "TW" to "台湾",
    "US" to "美国", "JP" to "日本", "KR" to "韩国",
    "GB" to "英国", "FR" to "法国", "DE" to "德国",
    "IT" to "意大利", "ES" to "西班牙", "RU" to "俄罗斯",
    "SU" to "苏联",
    "CA" to "加拿大", "TH" to "泰国", "IN" to "印度",
)

/**
 * Has no "" entry, unlike kindOptions; oneOf and nameIn still map an empty value to "" through
 * their own checks.
 */
val qualityOptions: List<Pair<String, String>> = listOf(
    "disc" to "原盘", "dv" to "杜比视界", "4k" to "4K",
    "remux" to "REMUX", "1080p" to "1080P",
)

val sortOptions: List<Pair<String, String>> = listOf(
    "updated" to "最近上新", "popular" to "热门", "rating" to "评分", "released" to "上映",
)

/**
 * Anchored and case-sensitive, so "us" or "USA" are dropped rather than normalized.
 */
private val REGION_CODE = Regex("^[A-Z]{2}$")       // two uppercase letters

// A genre id → the key of the first preset whose id list contains it ('' if
// none does).
fun presetForGenre(id: Int): String =
    genrePresets.firstOrNull { id in it.third }?.first.orEmpty()

// The current year and the two years behind it, then the coarser era buckets.
fun yearOptions(currentYear: Int): List<Pair<String, String>> {
    // For currentYear 2026 this gives "2026", "2025", "2024", each used as both key and label.
    val recent = (0..2).map { (currentYear - it).toString() to (currentYear - it).toString() }
    return recent + listOf(
        "2020s" to "2020 年代", "2010s" to "2010 年代", "2000s" to "2000 年代",
        "1990s" to "90 年代", "1980s" to "80 年代", "older" to "更早",
    )
}

// value when it is one of the option keys, otherwise "".
private fun oneOf(options: List<Pair<String, String>>, value: String?): String =
    if (value != null && options.any { it.first == value }) value else ""

// Query map → LibraryFilters. Unknown / out-of-vocab values fall back to "";
// region codes are de-duped and shape-checked (2 uppercase letters). Default
// sort is "updated"; q is trimmed and capped at MAX_Q characters.
fun parseFilters(query: Map<String, String>, currentYear: Int): LibraryFilters {
    val regions = mutableListOf<String>()
    // A missing param becomes "" and split yields [""], which fails the regex, so region stays
    // empty; empty segments such as those in "CN||HK" are dropped the same way.
    for (code in query["region"].orEmpty().split("|")) {
        // Keeps first-appearance order and counts duplicates once, so "CN|CN|HK" gives [CN, HK];
        // once 12 unique codes are held, later ones are ignored.
        if (REGION_CODE.matches(code) && code !in regions && regions.size < MAX_REGIONS) regions.add(code)
    }
    // An unknown or missing sort falls back to "updated". q is trimmed before take, so leading
    // spaces do not use up the 200-character cap.
    return LibraryFilters(
        kind = oneOf(kindOptions, query["kind"]),
        genre = oneOf(genreOptions, query["genre"]),
        region = regions,
        year = oneOf(yearOptions(currentYear), query["year"]),
        quality = oneOf(qualityOptions, query["quality"]),
        sort = oneOf(sortOptions, query["sort"]).ifEmpty { "updated" },
        q = (query["q"] ?: "").trim().take(MAX_Q),
    )
}

// LibraryFilters → the param map for the route; defaults are left out.
fun filtersQuery(f: LibraryFilters): Map<String, String> = buildMap {
    if (f.kind.isNotEmpty()) put("kind", f.kind)
    if (f.genre.isNotEmpty()) put("genre", f.genre)
    if (f.region.isNotEmpty()) put("region", f.region.joinToString("|"))
    if (f.year.isNotEmpty()) put("year", f.year)
    if (f.quality.isNotEmpty()) put("quality", f.quality)
    // Omitted at its default because parseFilters restores "updated" when sort is absent, so the
    // route stays short and still round-trips.
    if (f.sort != "updated") put("sort", f.sort)
    if (f.q.isNotEmpty()) put("q", f.q)
}

// The param map for the catalogue request. sort ALWAYS goes out explicitly;
// empty filters omit their param.
fun catalogQuery(f: LibraryFilters): Map<String, String> = buildMap {
    if (f.q.isNotEmpty()) put("q", f.q)
    if (f.kind.isNotEmpty()) put("kind", f.kind)
    if (f.genre.isNotEmpty()) put("genre", f.genre)
    if (f.region.isNotEmpty()) put("region", f.region.joinToString("|"))
    if (f.year.isNotEmpty()) put("year", f.year)
    if (f.quality.isNotEmpty()) put("quality", f.quality)
    // Unlike filtersQuery, sort is sent even when it is "updated".
    put("sort", f.sort)
}

// Label of the option whose key is value; "" for an empty or unknown value.
private fun nameIn(options: List<Pair<String, String>>, value: String): String =
    if (value.isEmpty()) "" else options.firstOrNull { it.first == value }?.second.orEmpty()

// Human-readable summary of the active filters, e.g. "电影 · 科幻 · 2026";
// more than three regions are shortened with "等", and "全部" means none is set.
fun filterSummary(f: LibraryFilters, currentYear: Int): String {
    // Looks up labels in regionOptions first; codes outside that list fall back to regionName.
    val regionNames = f.region.map { code ->
        regionOptions.firstOrNull { it.first == code }?.second ?: regionName(code)
    }
    val regionPart = when {
        // Four regions CN, HK, TW, US give "大陆/香港/台湾等".
        regionNames.size > 3 -> regionNames.take(3).joinToString("/") + "等"
        regionNames.isEmpty() -> ""
        else -> regionNames.joinToString("/")
    }
    // Sort and q never appear in the summary. Empty parts are removed so that no stray " · "
    // separators remain.
    val parts = listOf(
        nameIn(kindOptions, f.kind),
        nameIn(genreOptions, f.genre),
        regionPart,
        nameIn(yearOptions(currentYear), f.year),
        nameIn(qualityOptions, f.quality),
    ).filter { it.isNotEmpty() }
    return if (parts.isNotEmpty()) parts.joinToString(" · ") else "全部"
}

// True when any of kind / genre / region / year / quality is set (sort and q
// are not counted).
fun hasFilters(f: LibraryFilters): Boolean =
    f.kind.isNotEmpty() || f.genre.isNotEmpty() || f.region.isNotEmpty() ||
        f.year.isNotEmpty() || f.quality.isNotEmpty()
