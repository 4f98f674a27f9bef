/*
 * Holds a watchlist split into updated, ready and waiting items.
 */
package com.alrelia.tv.core.display

import com.alrelia.tv.core.api.WatchItem

data class WatchGroups(
    val updates: List<WatchItem>,
    val ready: List<WatchItem>,
    val waiting: List<WatchItem>,
)
