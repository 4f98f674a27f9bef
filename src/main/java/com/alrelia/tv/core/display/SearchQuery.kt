/*
 * Three outcomes of parsing search input: words, an initials code, or nothing.
 */
package com.alrelia.tv.core.display

/** One parsed search. */
sealed interface SearchQuery {
    data class Words(val q: String) : SearchQuery
    data class Initials(val code: String) : SearchQuery
    data object Empty : SearchQuery
}
