package com.alrelia.tv.core.api

import kotlinx.serialization.Serializable

/** Search result with people, available media and unavailable media. */
@Serializable
data class SearchResult(
    val people: List<SearchPerson> = emptyList(),
    val available: SearchAvailable = SearchAvailable(),
    val unavailable: List<Media> = emptyList(),
)
