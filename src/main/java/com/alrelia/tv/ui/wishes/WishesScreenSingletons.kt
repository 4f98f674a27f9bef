/*
 * Wraps each fixed wishes-list item in a lambda held by one object, so every list build reuses the
 * same four instances.
 */
package com.alrelia.tv.ui.wishes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Shared item content for the wishes list: title, section header, loading and empty states.
public object `ComposableSingletons$WishesScreenKt` {
  /**
   * Each lambda holds no state and only delegates to its matching top-level composable.
   */
  internal val lambda_1: @Composable LazyItemScope.() -> Unit = {
    WishesTitleLambda()
  }

  internal val lambda_2: @Composable LazyItemScope.() -> Unit = {
    WishesSectionLambda()
  }

  internal val lambda_3: @Composable LazyItemScope.() -> Unit = {
    WishesLoadingLambda()
  }

  internal val lambda_4: @Composable LazyItemScope.() -> Unit = {
    WishesEmptyLambda()
  }
}
