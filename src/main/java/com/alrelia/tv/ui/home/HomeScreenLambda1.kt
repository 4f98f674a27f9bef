/*
 * Wraps a shelf's disposable-effect body as a function object: the five values are stored when it
 * is built, and when the effect runs they are forwarded to onDisposableEffect, whose result is
 * what later gets disposed.
 */
package com.alrelia.tv.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.focus.FocusRequester
import com.alrelia.tv.core.api.HomeShelf
import kotlinx.coroutines.CoroutineScope

/** Disposable effect of a shelf; hands its captured values to [onDisposableEffect]. */
internal class HomeScreenLambda1(
    private val map: Map<*, *>,
    private val shelf: HomeShelf?,
    private val scope: CoroutineScope,
    private val state: androidx.compose.foundation.lazy.LazyListState,
    private val requester: FocusRequester,
) : (DisposableEffectScope) -> DisposableEffectResult {
  /**
   * The effect scope goes last, after the captured values, to match onDisposableEffect's parameter
   * order.
   */
  override fun invoke(p1: DisposableEffectScope): DisposableEffectResult = onDisposableEffect(map, shelf, scope, state, requester, p1)
}
