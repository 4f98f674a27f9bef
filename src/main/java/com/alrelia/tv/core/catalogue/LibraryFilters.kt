package com.alrelia.tv.core.catalogue

// Library page filter criteria. Each value is a key from one of the closed
// option sets in Library.kt, or '' when that filter is not set.
data class LibraryFilters(
    val kind: String = "",       // '' | movie | tv | animation
    val genre: String = "",      // genre PRESET KEY ('' / action / comedy / …)
    val region: List<String> = emptyList(),  // two-letter region codes, '|'-joined in queries
    val year: String = "",       // '' | a recent year | '2020s' … | 'older'
    val quality: String = "",    // '' | disc | dv | 4k | remux | 1080p
    val sort: String = "updated",
    val q: String = "",
)
