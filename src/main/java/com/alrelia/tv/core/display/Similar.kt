/*
 * Builds the similar-titles row for a media page and orders its credits. The query, the library
 * filters and the list trimming all key off the first genre only. A title with no genres gets null
 * from both builders.
 */
package com.alrelia.tv.core.display

import com.alrelia.tv.core.api.Credit
import com.alrelia.tv.core.api.Media
import com.alrelia.tv.core.catalogue.LibraryFilters
import com.alrelia.tv.core.catalogue.presetForGenre

/** Minimum number of similar items. */
internal const val SIMILAR_MIN = 4

private const val SIMILAR_TAKE = SIMILAR_MIN + 9
/**
 * With 13 items taken, dropping the current title leaves 12; if the current title is absent, the
 * final take trims 13 down to 12.
 */
private const val SIMILAR_MAX = 12

/** Query for titles sharing the first genre, sorted by rating. */
internal fun similarQuery(m: Media): Map<String, String>? =
    m.genres.firstOrNull()?.let { mapOf("genres" to "$it", "sort" to "rating") }

// One extra item is taken so that dropping the current title still leaves enough.
internal fun similarItems(items: List<Media>, currentId: String): List<Media> =
    items.take(SIMILAR_TAKE).filterNot { it.id == currentId }.take(SIMILAR_MAX)

internal fun similarFilters(m: Media): LibraryFilters? = m.genres.firstOrNull()?.let { g ->
    if (g == 16)
        LibraryFilters(kind = "animation", sort = "rating")
    else {
        val preset = presetForGenre(g)
        // A genre with no preset gives null, so no filters are offered.
        if (preset.isNotEmpty()) LibraryFilters(genre = preset, sort = "rating") else null
    }
}

/** Label under a credit: the job for directors and creators, otherwise the character played. */
internal fun creditRole(c: Credit): String = when {
    c.role == "director" -> "导演"
    c.role == "creator" -> "主创"
    // A cast credit with a blank character falls back to a generic actor label.
    c.character.trim().isEmpty() -> "演员"
    else -> c.character.trim()
}

/** Non-cast credits first, one entry per person. */
internal fun orderedCredits(credits: List<Credit>): List<Credit> =
    credits.sortedBy { if (it.role == "cast") 1 else 0 }.distinctBy { it.personId }
