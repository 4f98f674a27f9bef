/*
 * Checks how library filters are parsed from route parameters, written back to a route query and
 * turned into a catalogue request. Parsing drops unknown values, trims and caps the search text,
 * and cleans the region list. filtersQuery omits defaults so that parsing its output returns the
 * same filters. catalogQuery also omits defaults but always keeps sort.
 */
package com.alrelia.tv.core.catalogue

import org.junit.Assert.assertEquals
import org.junit.Test

/** parseFilters / filtersQuery / catalogQuery: the library route and request rules. */
class LibraryFiltersTest {
    @Test
    fun parseKeepsOnlyKnownValuesAndFallsBackToDefaults() {
        // "nope" falls back to sort "updated" and quality "4K" is not kept. The search text is
        // trimmed at both ends but keeps its inner space.
        val f = parseFilters(
            mapOf("kind" to "tv", "genre" to "scifi", "year" to "2024", "quality" to "4K", "sort" to "nope", "q" to "  星 际  "),
            currentYear = 2026,
        )
        assertEquals(LibraryFilters(kind = "tv", genre = "scifi", year = "2024", quality = "", sort = "updated", q = "星 际"), f)
        // With currentYear 2026, "2024" is kept above but "2023" falls back to the default.
        assertEquals(LibraryFilters(), parseFilters(mapOf("year" to "2023"), 2026))
        // 301 characters in, trimmed and then cut to 200.
        assertEquals(200, parseFilters(mapOf("q" to " " + "x".repeat(300)), 2026).q.length)
    }

    @Test
    fun regionsAreShapeCheckedDedupedAndCappedAtTwelve() {
        // From "CN|cn|CN||HK|USA|XX", the lowercase code, the repeated CN, the empty entry and the
        // three-letter code are dropped.
        assertEquals(listOf("CN", "HK", "XX"), parseFilters(mapOf("region" to "CN|cn|CN||HK|USA|XX"), 2026).region)
        // Sixteen codes, AA through PA. Only the first twelve, AA through LA, survive.
        val many = ('A'..'P').joinToString("|") { "${it}A" }
        assertEquals(('A'..'L').map { "${it}A" }, parseFilters(mapOf("region" to many), 2026).region)
    }

    @Test
    fun routeQueryDropsDefaultsAndRoundTrips() {
        // All-default filters produce an empty route query.
        assertEquals(emptyMap<String, String>(), filtersQuery(LibraryFilters()))
        val f = LibraryFilters("movie", "drama", listOf("US", "GB"), "1990s", "remux", "rating", "q")
        val query = filtersQuery(f)
        // Regions are joined with "|" in their given order.
        assertEquals("US|GB", query["region"])
        assertEquals(f, parseFilters(query, 2026))
    }

    @Test
    fun catalogQueryAlwaysSendsSort() {
        assertEquals(mapOf("sort" to "updated"), catalogQuery(LibraryFilters()))
        assertEquals(mapOf("kind" to "tv", "region" to "JP", "sort" to "popular"),
            catalogQuery(LibraryFilters(kind = "tv", region = listOf("JP"), sort = "popular")))
    }
}
