/*
 * Reacts to focus changes on a poster, acting only when the poster gains focus and ignoring loss
 * of focus.
 */
package com.alrelia.tv.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import com.alrelia.tv.core.api.HomeShelf
import com.alrelia.tv.core.api.Media

internal class HomeScreenFocusHandler(
    private val vm: HomeViewModel,
    private val media: Media,
    private val at: MutableState<Pair<String, Int>>,
    private val shelf: HomeShelf,
    private val index: Int,
    private val onFocusRow: () -> Unit,
) : (FocusState) -> Unit {
  override fun invoke(it: FocusState) {
    if (it.isFocused) {
      // The order is view model, then position, then onFocusRow, so the callback sees the new
      // position; for example, index 2 on a shelf stores (shelf.key, 2).
      vm.focusPoster(media); at.value = shelf.key to index; onFocusRow()
    }
  }
}
