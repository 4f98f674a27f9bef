/*
 * Checks the functions behind the detail page without starting the app: versionRows orders and
 * labels a title's resources for a season and an optional VersionFilter, and paneRows turns one
 * ContentGroup of a files listing into rows. Each test builds MediaDetail or ContentGroup values
 * by hand and compares mapped row fields.
 */
package com.alrelia.tv.ui.detail

import com.alrelia.tv.core.api.ContentEpisode
import com.alrelia.tv.core.api.ContentFile
import com.alrelia.tv.core.api.ContentFolder
import com.alrelia.tv.core.api.ContentGroup
import com.alrelia.tv.core.api.EpisodeTag
import com.alrelia.tv.core.api.Media
import com.alrelia.tv.core.api.MediaDetail
import com.alrelia.tv.core.api.MediaRef
import com.alrelia.tv.core.api.Resource
import com.alrelia.tv.core.api.Season
import com.alrelia.tv.core.display.VersionFilter
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules under the detail page's version rows and the files sheet's tree. */
class DetailRulesTest {
    /**
     * One binary gigabyte in bytes; sizes built from it render with one decimal, so 9 * gb shows
     * as "9.0 GB" and gb as "1.0 GB".
     */
    private val gb = 1024L * 1024 * 1024

    @Test
    fun filmRowsGroupByTierWithTheLabelOnTheFirstRowAndNarrowByFilter() {
        val film = MediaDetail(
            Media("m", "movie", title = "片"),
            resources = listOf(
                Resource("small", "m", quality = "1080P", size = 9 * gb, tier = "small"),
                Resource("dv", "m", quality = "4K", hdr = "DV", size = 24 * gb, tier = "high"),
                Resource("disc", "m", quality = "4K", source = "原盘", size = 66 * gb, tier = "disc",
                    collection = listOf(MediaRef("m2", "续集", "movie"))),
                Resource("disc2", "m", quality = "1080P", source = "原盘", size = 40 * gb, tier = "disc"),
            ),
        )
        // A film has no seasons, so the season is null; no filter is given.
        val rows = versionRows(film, null)
        // The recommended version heads alone; the rest follow in tier order, biggest first.
        assertEquals(listOf("dv", "disc", "disc2", "small"), rows.map { it.resource.id })
        // Within a tier only the first row carries the label: disc opens the disc tier with it and
        // disc2 has none, while dv, heading the list alone, has none either.
        assertEquals(listOf("", "原盘", "", "10 GB 以内"), rows.map { it.group })
        assertEquals(listOf("24.0 GB", "66.0 GB", "40.0 GB", "9.0 GB"), rows.map { it.size })
        // Only disc, the one resource with a non-empty collection, is marked as a pack.
        assertEquals(listOf(false, true, false, false), rows.map { it.pack })
        assertEquals(listOf("", "", "", ""), rows.map { it.coverage })
        // A chosen type is one flat, unlabelled group.
        val disc = versionRows(film, null, VersionFilter(type = "disc"))
        // With type "disc" only the two disc-tier resources remain, 66 GB before 40 GB.
        assertEquals(listOf("disc", "disc2"), disc.map { it.resource.id })
        assertEquals(listOf("", ""), disc.map { it.group })
    }

    @Test
    fun seriesRowsFollowTheSeasonWithItsCoverage() {
        // One EpisodeTag per number in the range, the number passed as both of the last two
        // arguments.
        fun eps(season: Int, range: IntRange) = range.map { EpisodeTag(season, it, it) }
        val show = MediaDetail(
            Media("t", "tv", title = "剧"),
            seasons = listOf(Season(1, "第一季", 8), Season(2, "第二季", 8)),
            resources = listOf(
                Resource("both", "t", quality = "1080P", size = 20 * gb, episodes = eps(1, 1..8) + eps(2, 1..8)),
                Resource("s2", "t", quality = "4K", size = 30 * gb, episodes = eps(2, 1..3) + eps(2, 5..6)),
            ),
        )
        // Season 1 lists only "both", since s2 tags no season 1 episode; "both" holds all 8
        // expected episodes, so its coverage is the whole-season form.
        assertEquals(listOf("both" to "全 8 集"), versionRows(show, 1).map { it.resource.id to it.coverage })
        // In season 2, s2 holds 1–3 and 5–6: consecutive numbers merge into runs joined by commas,
        // and the season's 8 follows the slash.
        assertEquals(
            listOf("s2" to "E1–3, E5–6 / 8", "both" to "全 8 集"),
            versionRows(show, 2).map { it.resource.id to it.coverage },
        )
    }

    @Test
    fun seasonTreeListsEpisodesWithMissingRunsInNumberOrder() {
        val file = { n: Int -> ContentFile("S01E$n.mkv", size = gb, dir = "S01") }
        val group = ContentGroup(
            "season", season = 1, expected = 9, missing = listOf(7, 3, 4),
            episodes = listOf(1, 2, 5, 6, 8, 9).map { ContentEpisode(it, it, listOf(file(it)), listOf(ContentFile("S01E$it.chs.srt", lang = "中"))) },
        )
        val rows = paneRows(group, 0)
        // The unsorted missing list 7, 3, 4 is sorted and merged into the runs 3–4 and 7, each
        // placed in number order among episodes 1, 2, 5, 6, 8, 9.
        assertEquals(
            listOf("第 1 集", "第 2 集", "缺第 3–4 集", "第 5 集", "第 6 集", "缺第 7 集", "第 8 集", "第 9 集"),
            rows.map { it.label },
        )
        assertEquals(listOf(3..4, 7..7), rows.filter { it.missing }.map { it.range })
        val first = rows.first()
        assertEquals(1..1, first.range)
        assertEquals("中", first.meta)
        assertEquals("1.0 GB", first.end)
        // Only the video file is named, its directory joined to its name with " / ".
        assertEquals(listOf(Name("S01 / S01E1.mkv", false)), first.names)
    }

    @Test
    fun otherGroupsListFoldersThenFilesAndAnEmptyGroupSaysSo() {
        val group = ContentGroup(
            "main",
            files = listOf(ContentFile("a.mkv", size = 2 * gb), ContentFile("b.srt", lang = "中")),
            folders = listOf(ContentFolder("BDMV", listed = false)),
        )
        val rows = paneRows(group, 2)
        assertEquals(listOf("BDMV /", "a.mkv", "b.srt"), rows.map { it.label })
        assertEquals(listOf("未展开", "", "中"), rows.map { it.meta })
        assertEquals(listOf("", "2.0 GB", ""), rows.map { it.end })
        // Keys combine the index passed to paneRows, the row kind and the position within that
        // kind, so folders and files each count from 0.
        assertEquals(listOf("g2-folder-0", "g2-file-0", "g2-file-1"), rows.map { it.key })
        // A group with neither files nor folders yields exactly one row, a message flagged as
        // missing; single() fails on zero or several rows.
        val none = paneRows(ContentGroup("extras"), 1).single()
        assertEquals("这个分组没有列出文件" to true, none.label to none.missing)
    }
}
