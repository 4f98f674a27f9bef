@file:JvmName("SearchViewModelKt")

package com.alrelia.tv.ui.search

import com.alrelia.tv.core.api.SearchResult

/** How many hot titles are shown. */
internal const val HOT_COUNT = 10

/** True when the search found no people and no available or unavailable titles. */
fun SearchResult.isEmpty(): Boolean = people.isEmpty() && available.items.isEmpty() && unavailable.isEmpty()
