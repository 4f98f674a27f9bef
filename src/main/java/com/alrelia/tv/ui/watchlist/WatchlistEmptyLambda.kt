/*
 * Renders the empty-watchlist message as a lazy-list item inside the list's scope.
 */
package com.alrelia.tv.ui.watchlist

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alrelia.tv.ui.components.Message
import com.alrelia.tv.ui.theme.TvSpace

@Composable
public fun LazyItemScope.WatchlistEmptyLambda(): Unit {
  // Horizontal inset comes from TvSpace.safeH, and vertical spacing is a fixed 16 dp.
  Message(
    text = "还没有想看的片，在详情页按「想看」加进来",
    modifier = Modifier.padding(horizontal = TvSpace.safeH, vertical = 16.dp),
  )
}
