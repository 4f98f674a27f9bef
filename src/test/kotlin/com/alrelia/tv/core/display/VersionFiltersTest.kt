/*
 * Checks how versions are classed by resolution and by type, and how those two classes drive
 * filtering. The tests cover the chip rows offered to the user, how a stale filter settles against
 * the current list, and the grouped view and caption for a chosen filter. The four fixtures cover
 * differently cased qualities, a quality classed with another resolution, and values that fall
 * into "other".
 */
package com.alrelia.tv.core.display

import com.alrelia.tv.core.api.Resource
import org.junit.Assert.assertEquals
import org.junit.Test

class VersionFiltersTest {
    /**
     * Builds a version of media "m1" with only quality, tier and size set.
     */
    private fun r(id: String, quality: String, tier: String?, size: Long = 0) =
        Resource(id, "m1", quality = quality, tier = tier, size = size)

    private val a = r("a", "4K", "disc", 50)
    /**
     * Lowercase "8k" is classed with "4k" and "720p" falls into "other". The tier "weird" also
     * becomes type "other".
     */
    private val b = r("b", "8k", "high", 40)
    private val c = r("c", "1080P", "high", 30)
    private val d = r("d", "720p", "weird", 20)
    private val all = listOf(a, b, c, d)

    @Test
    fun versionsAreClassedAndFilteredOnBothDimensions() {
        assertEquals(listOf("4k", "4k", "1080p", "other"), all.map(::resolutionOf))
        assertEquals(listOf("disc", "high", "high", "other"), all.map(::typeOf))
        assertEquals(all, filterVersions(all, VersionFilter.all))
        // Both dimensions must match: only b is 4k and high.
        assertEquals(listOf(b), filterVersions(all, VersionFilter("4k", "high")))
        assertEquals(listOf(d), filterVersions(all, VersionFilter(type = "other")))
    }

    @Test
    fun rowsOfferHeldValuesInCanonicalOrderWithCountsUnderTheOtherDimension() {
        // The input is in reverse order, yet the chips come out in canonical order.
        val rows = filterRows(listOf(d, c, b, a), VersionFilter(resolution = "4k", type = "high"))
        assertEquals(listOf("resolution", "type"), rows.map { it.field })
        // Resolution counts are taken under the selected type "high": b and c give "" 2, "4k" 1,
        // "1080p" 1 and "other" 0. The zero-count chip is the disabled one.
        assertEquals(listOf("" to 2, "4k" to 1, "1080p" to 1, "other" to 0), rows[0].chips.map { it.key to it.count })
        assertEquals(listOf(false, true, false, false), rows[0].chips.map { it.selected })
        assertEquals(listOf(true, true, true, false), rows[0].chips.map { it.enabled })
        assertEquals(listOf("" to 2, "disc" to 1, "high" to 1, "other" to 0), rows[1].chips.map { it.key to it.count })
        assertEquals(listOf("全部", "原盘", "高码", "其他"), rows[1].chips.map { it.label })
        // a dimension with a single held value gets no row
        assertEquals(listOf("type"), filterRows(listOf(a, b), VersionFilter.all).map { it.field })
    }

    @Test
    fun settleKeepsValidValuesThenClearsTypeThenResets() {
        assertEquals(VersionFilter("4k", "high"), settleFilter(all, VersionFilter("4k", "high")))
        // "nope" is not a held type, so the type clears while the valid resolution stays.
        assertEquals(VersionFilter("1080p", ""), settleFilter(all, VersionFilter("1080p", "nope")))
        // d is the only "other" resolution and it is not "disc", so the type clears.
        assertEquals(VersionFilter("other", ""), settleFilter(all, VersionFilter("other", "disc")))
        // no resolution row for a list held in one resolution, so that value is dropped
        assertEquals(VersionFilter("", "disc"), settleFilter(listOf(a, b), VersionFilter("4k", "disc")))
        // An empty list resets both dimensions.
        assertEquals(VersionFilter.all, settleFilter(emptyList(), VersionFilter("4k", "disc")))
    }

    @Test
    fun filteredViewIsFlatForAChosenTypeAndCaptionNamesTheFilter() {
        // With a type chosen, the view is a single group keyed "" holding c then b.
        assertEquals(listOf("" to listOf(c, b)), filteredFilmGroups(all, VersionFilter(type = "high")))
        assertEquals(listOf("", "高码"), filteredFilmGroups(all, VersionFilter(resolution = "4k")).map { it.first })
        // Labels for the two dimensions are joined with " · ". With no filter the caption is
        // empty.
        assertEquals("4K · 高码", filterCaption(VersionFilter("4k", "high")))
        assertEquals("其他分辨率 · 其他类型", filterCaption(VersionFilter("other", "other")))
        assertEquals("", filterCaption(VersionFilter.all))
    }
}
