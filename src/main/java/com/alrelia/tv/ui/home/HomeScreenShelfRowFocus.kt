/*
 * Resets a shelf row so focus lands on its first poster even after the row was scrolled.
 */
package com.alrelia.tv.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import com.alrelia.tv.ui.components.tryFocus
import kotlinx.coroutines.CoroutineScope

/** Scrolls the row back to its start, waits one frame, then focuses the first poster. */
internal class HomeScreenShelfRowFocus(private val rowState: LazyListState, private val firstPoster: FocusRequester) {
  suspend fun invoke(scope: CoroutineScope) {
    // Index 0 with offset 0 puts the first item flush at the row's start.
    rowState.scrollToItem(0, 0)
    // Waiting one frame lets the scrolled row lay out its first item, so the poster's requester is
    // attached before tryFocus runs.
    withFrameNanos { }
    firstPoster.tryFocus()
  }
}
