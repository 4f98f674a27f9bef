/*
 * In a lazy list item it either skips recomposition or draws More with the captured shelf, width,
 * view model, position state and callbacks.
 */
package com.alrelia.tv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.alrelia.tv.core.api.HomeShelf

internal class HomeScreenShelfItemLambda(
    private val shelf: HomeShelf,
    private val width: Float,
    private val vm: HomeViewModel,
    private val at: MutableState<Pair<String, Int>>,
    private val onFocusRow: () -> Unit,
    private val onShelf: (Map<String, String>) -> Unit,
) : (LazyItemScope, Composer, Int) -> Unit {
  override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
    // Skip the item when nothing it reads has changed.
    if (p3 and 0x11 == 16 && p2.skipping) {
      // Reached only when the masked bits equal 16, as with p3 = 0x10; with 0x11 or 0x01 the else
      // branch calls More.
      p2.skipToGroupEnd()
    } else {
      // The last argument is HomeViewModel.`$stable` shifted left six bits, and p3 itself is not
      // passed on.
      More(shelf, width, vm, at, onFocusRow, onShelf, p2, HomeViewModel.`$stable` shl 6)
    }
  }
}
