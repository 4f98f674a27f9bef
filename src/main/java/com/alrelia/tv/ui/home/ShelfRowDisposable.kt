/*
 * A cleanup result for a shelf row's disposable effect that drops that shelf's start callback from
 * the shared map.
 */
package com.alrelia.tv.ui.home

import androidx.compose.runtime.DisposableEffectResult

import com.alrelia.tv.core.api.HomeShelf

/** Removes the shelf's entry from [starts] when the row leaves composition. */
internal class ShelfRowDisposable(
    private val starts: MutableMap<String, () -> Unit>,
    private val shelf: HomeShelf,
) : DisposableEffectResult {
    override fun dispose() {
        starts.remove(shelf.key)
    }
}
