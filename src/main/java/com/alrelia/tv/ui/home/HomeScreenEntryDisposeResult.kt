/*
 * Holds only the view model; dispose runs once per effect run, whether the screen leaves
 * composition or the effect's keys change.
 */
package com.alrelia.tv.ui.home

import androidx.compose.runtime.DisposableEffectResult

/** Dismisses the view model's entry state when the home screen leaves composition. */
internal class HomeScreenEntryDisposeResult(private val vm: HomeViewModel) : DisposableEffectResult {
  override fun dispose() = vm.entry.dismiss()
}
