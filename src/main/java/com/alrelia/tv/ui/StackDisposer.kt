/*
 * Disposal result for a DisposableEffect: when the effect leaves composition or restarts, every
 * entry still in stack has its ViewModelStore cleared.
 */
package com.alrelia.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Clears the view model store of every stacked entry on disposal. */
internal class StackDisposer(private val stack: SnapshotStateList<Entry>) : DisposableEffectResult {
    override fun dispose() {
        for (entry in this.stack) {
            entry.viewModelStore.clear()
        }
    }

}
