/*
 * Captures a shelf's state and callbacks so the lazy list can build its content later: when the
 * list supplies its LazyListScope, invoke passes the eleven stored values plus that scope to
 * homeScreenLazyList.
 */
package com.alrelia.tv.ui.home

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.alrelia.tv.core.api.HomeShelf

/** Lazy list content for a shelf; hands its captured values to [homeScreenLazyList]. */
internal class HomeScreenLambda2(
    private val shelf: HomeShelf,
    private val requester: FocusRequester,
    private val model: HomeViewModel,
    private val animations: Boolean,
    private val state: MutableState<Pair<String, Int>>,
    private val onFocusRow: () -> Unit,
    private val onOpen: Function2<*, *, *>,
    private val flag: Boolean,
    private val onShelf: (Map<String, String>) -> Unit,
    private val width: Float,
    private val onEvent: Function1<*, *>,
) : (LazyListScope) -> Unit {
  /**
   * Nothing is computed here, so any change to homeScreenLazyList's parameter order must be
   * mirrored in this argument list.
   */
  override fun invoke(p1: LazyListScope) = homeScreenLazyList(shelf, requester, model, animations, state, onFocusRow, onOpen, flag, onShelf, width, onEvent, p1)
}
