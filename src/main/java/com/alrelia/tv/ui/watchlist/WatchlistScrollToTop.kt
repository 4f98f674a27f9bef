/*
 * Resets a lazy list instantly, without animation, to its first item.
 */
package com.alrelia.tv.ui.watchlist

import androidx.compose.foundation.lazy.LazyListState

private suspend fun WatchlistScrollToTop(list: LazyListState) {
    // Scrolls the list back to its first item.
    list.scrollToItem(0)
}
