/*
 * Normalises typed search text into a SearchQuery and keeps the list of recent searches. Input is
 * trimmed and full-width letters and digits are folded before it is classified, so 'ＡＢ1' and 'ab1'
 * give the same Initials code.
 */
package com.alrelia.tv.core.display

import java.util.Locale

internal const val SEARCH_DEBOUNCE_MS = 300L

/** Longest query still classified as an initials search. */
private const val MAX_INITIALS = 30

private val INITIALS = Regex("^[A-Za-z0-9]+$")

/** Folds full-width ASCII letters and digits to their half-width forms. */
private fun halfWidth(c: Char): Char = when {
    // The full-width block sits 0xFEE0 above ASCII, so 'Ａ' (U+FF21) becomes 'A' (U+0041).
    c in '\uFF21'..'\uFF3A' || c in '\uFF41'..'\uFF5A' || c in '\uFF10'..'\uFF19' -> c - 0xFEE0
    else -> c
}

internal fun searchQuery(input: String): SearchQuery {
    val q = input.trim().map(::halfWidth).joinToString("")
    return when {
        q.isEmpty() -> SearchQuery.Empty
        // Only unbroken letters and digits of up to 30 characters count as initials; spaces,
        // punctuation or other scripts make it a Words search.
        q.length <= MAX_INITIALS && q.matches(INITIALS) -> SearchQuery.Initials(q.lowercase(Locale.ROOT))
        else -> SearchQuery.Words(q)
    }
}

/** Threshold for offering the view-all entry. */
internal const val VIEW_ALL_AFTER = 20

/** Most remembered searches kept and offered. */
internal const val RECENT_MAX = 10

/** Newest first, deduplicated; blank input never enters the list. */
internal fun rememberSearch(list: List<String>, entry: String): List<String> {
    val e = entry.trim()
    if (e.isEmpty()) return list
    // Searching again for an existing entry moves it to the front instead of duplicating it.
    return (listOf(e) + list.filterNot { it == e }).take(RECENT_MAX)
}
