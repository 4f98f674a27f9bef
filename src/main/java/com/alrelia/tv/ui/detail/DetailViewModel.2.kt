/*
 * Turns a media detail into the left pane's version rows. A series gets its own versions and a
 * film gets the filter-narrowed groups, and each row carries coverage, tags, size and a
 * sponsorship flag. Report notes are also capped at a fixed length here.
 */
package com.alrelia.tv.ui.detail

import com.alrelia.tv.core.api.MediaDetail
import com.alrelia.tv.core.catalogue.coverageText
import com.alrelia.tv.core.catalogue.detailTags
import com.alrelia.tv.core.catalogue.seasonTabs
import com.alrelia.tv.core.catalogue.sizeText
import com.alrelia.tv.core.display.VersionFilter
import com.alrelia.tv.core.display.capChars
import com.alrelia.tv.core.display.filteredFilmGroups
import com.alrelia.tv.core.display.seriesVersions

const val REPORT_NOTE_MAX = 500

/** Caps a report note at [REPORT_NOTE_MAX] characters. */
fun capNote(text: String): String = capChars(text, REPORT_NOTE_MAX)

/**
 * The left pane's version rows: a single unlabelled group for a TV series, the
 * filter-narrowed groups for a film. Coverage text is filled in only for a
 * series with a chosen [season]; each group's label lands on its first row only.
 */
fun versionRows(
    detail: MediaDetail,
    season: Int?,
    filter: VersionFilter = VersionFilter.All,
): List<VersionRow> {
    val resources = detail.resources
    val resourceId = detail.media.id
    // Coverage needs both a series and a chosen season, so this flag guarantees the season!! below
    // never throws.
    val inSeries = detail.media.kind == "tv" && season != null
    // TV: one unlabelled list of the series' versions. Films: groups narrowed
    // by the active filter.
    val groups = if (detail.media.kind == "tv") {
        listOf("" to seriesVersions(detail, season))
    } else {
        filteredFilmGroups(resources, filter)
    }
    // The episode count comes from the season tab whose number equals season; with no season or no
    // matching tab it is 0.
    val episodeCount = seasonTabs(detail.seasons, resources, resourceId)
        .firstOrNull { it.number == season }?.episodeCount ?: 0
    // The index restarts in each group, so with groups A (3 rows) and B (2 rows) only row 0 of A
    // and row 0 of B get their group's unlock text.
    return groups.flatMap { (unlockText, group) ->
        group.mapIndexed { index, resource ->
            VersionRow(
                resource = resource,
                coverage = if (inSeries) {
                    coverageText(resource, resourceId, season!!, episodeCount)
                } else {
                    ""
                },
                tags = detailTags(resource),
                sizeText = sizeText(resource),
                sponsored = !resource.collection.isNullOrEmpty(),
                unlockText = if (index == 0) unlockText else "",
            )
        }
    }
}
