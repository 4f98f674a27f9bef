/*
 * Checks how one version becomes display lines for a given media item. The lines cover quality and
 * source, audio and HDR highlights, languages, the file label, a scope line and sizes. The scope
 * follows a fixed preference: collection, then per-season episode counts, then tag coverage, then
 * a count of files. Tags whose media differs from the requested one are left out of the count.
 */
package com.alrelia.tv.core.display

import com.alrelia.tv.core.api.EpisodeTag
import com.alrelia.tv.core.api.MediaRef
import com.alrelia.tv.core.api.Resource
import org.junit.Assert.assertEquals
import org.junit.Test

class VersionLinesTest {
    /**
     * Builds version "r1" of media "m1" from the episode tags, then lets the block copy in further
     * fields.
     */
    private fun res(vararg episodes: EpisodeTag, block: Resource.() -> Resource = { this }) =
        Resource("r1", "m1", episodes = episodes.toList()).block()

    private fun ep(season: Int?, from: Int? = null, to: Int? = null, dir: Boolean = false, media: String? = null) =
        EpisodeTag(season, from, to, dir, media)

    @Test
    fun textLinesHighlightAudioAndLanguagesAndFallBackToTheBareLabel() {
        val r = res {
            copy(quality = "4k", source = "remux", hdr = "DV", audio = listOf("ATMOS", "aac", "国语", "DTS:X"), subtitles = listOf("简中"), label = "a.mkv")
        }
        // The lowercase quality and source come out uppercase. HDR and audio feed the highlights,
        // "aac" is not highlighted, and a language audio track joins the subtitles under
        // languages.
        val lines = versionLines(r, "m1")
        assertEquals("4K", lines.quality)
        assertEquals("REMUX", lines.source)
        assertEquals("杜比视界 · 杜比全景声 · DTS:X", lines.highlights)
        assertEquals("国语 · 简中", lines.languages)
        // With these fields the label line is blank, while the bare version below shows it.
        assertEquals("", lines.label)

        // No quality gives the fallback word, and SDR with no notable audio gives no highlights.
        val bare = versionLines(res { copy(hdr = "SDR", subtitles = listOf("英"), label = "a.mkv") }, "m1")
        assertEquals("原版", bare.quality)
        assertEquals("", bare.highlights)
        assertEquals("英", bare.languages)
        assertEquals("a.mkv", bare.label)
    }

    @Test
    fun scopePrefersCollectionThenSeasonCountThenCoverageThenFiles() {
        // Season 1 tags cover 1–3, 4–6 and 8. The episode 9 tag names media "other", so for "m1"
        // coverage reads E1–6, E8 out of 10.
        val seasonOne = arrayOf(ep(1, 1, 3), ep(1, 4, 6), ep(1, 8), ep(2, 1, 10), ep(1, 9, media = "other"))
        assertEquals("合集，含 3 部", versionLines(res(*seasonOne) {
            copy(collection = listOf(MediaRef("a", "A", "movie"), MediaRef("b", "B", "movie")))
        }, "m1", season = 1).scope)
        // A per-season count for season "1" takes precedence over tag coverage.
        assertEquals("更新至 8 集 · 共 24 集", versionLines(res(*seasonOne) { copy(episodeCounts = mapOf("1" to 8)) },
            "m1", season = 1, episodeCount = 24, aired = 8).scope)
        assertEquals("E1–6, E8 / 10", versionLines(res(*seasonOne), "m1", season = 1, episodeCount = 10).scope)
        // The season 2 tag spans 1–10, which covers all 10 episodes.
        assertEquals("全 10 集", versionLines(res(*seasonOne), "m1", season = 2, episodeCount = 10).scope)
        assertEquals("整季目录", versionLines(res(ep(3, dir = true)), "m1", season = 3).scope)
        assertEquals("正片", versionLines(res(ep(null)), "m1").scope)
        // Two tags without a season are counted as files.
        assertEquals("2 个文件或目录", versionLines(res(ep(null), ep(null)), "m1").scope)
        // No tags give an empty scope.
        assertEquals("", versionLines(res(), "m1").scope)
    }

    @Test
    fun defaultSizeFormatsPositiveBlanksNonPositiveAndFallsBackToTheResourceSize() {
        // 700 × 1,048,576 bytes is shown as "700 MB".
        assertEquals("700 MB", versionLines(res { copy(defaultSize = 700L * 1048576) }, "m1").defaultSize)
        // A zero defaultSize blanks the line even though size is 5.
        assertEquals("", versionLines(res { copy(size = 5, defaultSize = 0) }, "m1").defaultSize)
        // With no defaultSize set, the line falls back to size: 3 × 1,073,741,824 bytes gives "3.0
        // GB".
        val whole = versionLines(res { copy(size = 3L * 1073741824) }, "m1")
        assertEquals("3.0 GB", whole.defaultSize)
        assertEquals(whole.size, whole.defaultSize)
    }
}
