/*
 * Item content for the home shelves: it looks up the shelf at the given index and composes its
 * ShelfBody under a bring-into-view spec. Every shelf gets the same position state, start map,
 * home data and callbacks; only the shelf and index differ per item.
 */
package com.alrelia.tv.ui.home

import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState

import com.alrelia.tv.core.api.Home
import com.alrelia.tv.core.api.HomeShelf
import com.alrelia.tv.core.api.Media

internal class ShelfItem(
    private val items: List<HomeShelf>,
    private val alongRows: KeepClear,
    private val vm: HomeViewModel,
    private val imageUrl: (String?, String?) -> String,
    private val shown: Boolean,
    private val at: MutableState<Pair<String, Int>>,
    private val starts: MutableMap<String, () -> Unit>,
    private val home: Home,
    private val onRow: (Int) -> Unit,
    private val onOpen: (Media) -> Unit,
    private val onShelf: (Map<String, String>) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val shelf = items[i]
        // Bring-into-view scrolling within the row's content follows [alongRows].
        CompositionLocalProvider(LocalBringIntoViewSpec provides alongRows) {
            // ShelfBody is built anew on each composition and invoked at once, so its content
            // composes directly inside the provider.
            ShelfBody(shelf, vm, imageUrl, shown, at, starts, home, i, onRow, onOpen, onShelf)()
        }
    }
}
