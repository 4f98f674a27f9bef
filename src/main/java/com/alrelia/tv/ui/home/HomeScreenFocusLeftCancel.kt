/*
 * A single shared instance serves as a focusProperties block, and setting left to Cancel stops a
 * left-key focus move.
 */
package com.alrelia.tv.ui.home

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

/** Blocks focus from moving to the left. */
internal object HomeScreenFocusLeftCancel : (FocusProperties) -> Unit {
  override fun invoke(focusProperties: FocusProperties) {
    focusProperties.left = FocusRequester.Cancel
  }
}
