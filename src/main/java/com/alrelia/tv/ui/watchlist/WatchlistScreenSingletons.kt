/*
 * Keeps the watchlist empty-state item in a lambda held by one object, so every use shares the
 * same instance.
 */
package com.alrelia.tv.ui.watchlist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Shared item content for the watchlist list.
public object `ComposableSingletons$WatchlistScreenKt` {
  internal val lambda_1: @Composable LazyItemScope.() -> Unit = {
    WatchlistEmptyLambda()
  }
}
