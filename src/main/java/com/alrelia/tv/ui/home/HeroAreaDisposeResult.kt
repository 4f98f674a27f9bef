/*
 * Marks the hero inactive on disposal, forwarding the captured animations flag to the view model.
 */
package com.alrelia.tv.ui.home

import androidx.compose.runtime.DisposableEffectResult

internal class HeroAreaDisposeResult(
    private val vm: HomeViewModel,
    private val animations: Boolean,
) : DisposableEffectResult {
  override fun dispose() {
    vm.heroActive(false, animations)
  }
}
