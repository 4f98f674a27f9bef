/*
 * Holds everything homeScreenContent needs, so it can be called later as a function of a Composer
 * and an Int.
 */
package com.alrelia.tv.ui.home

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester
import com.alrelia.tv.core.api.Media
import com.alrelia.tv.session.WatchStore

internal class HomeScreenLambda18(
    private val model: HomeViewModel,
    private val state: HomeViewModel.State,
    private val media: Media,
    private val index: Int,
    private val animations: Boolean,
    private val onPlay: Function2<*, *, *>,
    private val store: WatchStore,
    private val flag: Boolean,
    private val requester: FocusRequester,
    private val onBack: () -> Unit,
    private val onEvent: Function1<*, *>,
    private val content: Function3<*, *, *, *>,
    private val count1: Int,
    private val count2: Int,
) : (Composer, Int) -> Unit {
  /**
   * Only forwards the fourteen captured values in constructor order, then the Composer and Int it
   * was given, so reordering homeScreenContent's parameters means changing this call too.
   */
  override fun invoke(p1: Composer, p2: Int) = homeScreenContent(
      model, state, media, index, animations, onPlay, store, flag, requester, onBack, onEvent, content, count1, count2, p1, p2,
  )
}
