/*
 * Renders one row of a lazy wish list: for index i it picks the wish, derives its openable media
 * and poster URL, and passes them with a click action and modifier to WishTile. Only the first row
 * takes the firstRow focus requester and, on gaining focus, may scroll the list back to its top.
 */
package com.alrelia.tv.ui.wishes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag

import com.alrelia.tv.core.api.TransferMedia
import com.alrelia.tv.core.api.Wish
import com.alrelia.tv.ui.components.remembered

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WishesItemContent(
  private val items: List<Wish>,
  private val vm: WishesViewModel,
  private val onOpen: (TransferMedia?) -> Unit,
  private val firstRow: FocusRequester,
  private val toTop: State<Any?>,
  private val scope: CoroutineScope,
  private val list: LazyListState,
  private val offState: MutableState<Boolean>,
  private val imageUrl: (String, String) -> String,
) {
  @Suppress("UNUSED_PARAMETER")
  @Composable
  operator fun invoke(scope: LazyItemScope, i: Int) {
    val w = items[i]
    // Only found wishes with a non-empty media id can be opened.
    val media = w.media?.takeIf { w.state == "found" && it.id.isNotEmpty() }
    var modifier =
      Modifier.Companion
        .remembered(
          vm.focus,
          w.id,
          offState.value && i == 0,
        ).testTag(
          "wish-${w.id}",
        )
    val posterUrl = media?.posterPath?.takeIf { it.isNotEmpty() }?.let { imageUrl(it, "w185") }
    // Keyed on media and onOpen so the click lambda stays the same across recompositions; for a
    // wish without openable media the click does nothing.
    val openWish = remember(media, onOpen) { { if (media != null) onOpen(media) } }
    if (i == 0) {
      modifier =
        modifier
          .focusRequester(firstRow)
          .onFocusChanged { focusState ->
            if (focusState.isFocused) {
              // The class property is named explicitly because the invoke parameter shadows it;
              // the scroll runs only when toTop holds a negative Int.
              this@WishesItemContent.scope.launch { if ((toTop.value as Int) < 0) list.scrollToItem(0) }
            }
          }
    }
    WishTile(w, media, posterUrl, openWish, modifier)
  }
}
