/*
 * Bundles nine pieces of root screen state into a no-argument function object, so they can be
 * passed around as one callback. Each call reads the fields and hands them unchanged to
 * rootLambda, returning its result.
 */
package com.alrelia.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusRequester
import com.alrelia.tv.ui.watchlist.WatchlistViewModel

// Captures the root shell state and forwards it to the root callback.
internal class RootLambda47(
    private val bar: BarState,
    private val stack: SnapshotStateList<Entry>,
    private val function: () -> Any?,
    private val autoFocus: MutableState<Boolean>,
    private val holder: SaveableStateHolder,
    private val tabFocus: Map<Tab, FocusRequester>,
    private val tab: MutableState<Tab>,
    private val watchlist: WatchlistViewModel,
    private val tabIndex: MutableIntState,
) : () -> Any? {
    /**
     * The state holders are shared references, not copies. Changes rootLambda makes through them
     * are seen by every other holder of the same objects.
     */
    override fun invoke(): Any? = rootLambda(this.bar, this.stack, this.function, this.autoFocus, this.holder, this.tabFocus, this.tab, this.watchlist, this.tabIndex)

}
