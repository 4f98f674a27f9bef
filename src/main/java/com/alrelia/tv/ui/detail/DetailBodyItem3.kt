/*
 * Shows the NoVersions placeholder, passing on only the side modifier it was given.
 */
package com.alrelia.tv.ui.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Detail list item shown when there are no versions.
 */
internal class DetailBodyItem3(
  private val side: Modifier,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
  NoVersions(side = side)
  }
}
