/*
 * Wraps RootTabContent in a SaveableStateProvider keyed by the tab's enum name. Each tab therefore
 * keeps its own saved state in the shared holder, and switching back restores what was saved under
 * that name.
 */
package com.alrelia.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.focus.FocusRequester
import com.alrelia.tv.ui.library.LibraryViewModel
import com.alrelia.tv.ui.watchlist.WatchlistViewModel

// Saves and restores the state of the selected root tab.
@Composable
internal fun RootTabPage(
    holder: SaveableStateHolder,
    tab: MutableState<Tab>,
    deps: Deps,
    animations: Boolean,
    topBar: @Composable () -> Unit,
    library: LibraryViewModel,
    watchlist: WatchlistViewModel,
    links: Nav,
    bar: BarState,
    tabFocus: Map<Tab, FocusRequester>,
    autoFocus: MutableState<Boolean>,
) {
    // Since the key is tab.value.name, two tabs never share a slot. Renaming a Tab constant
    // changes its key and leaves state saved under the old name unused.
    holder.SaveableStateProvider(key = tab.value.name) { RootTabContent(deps = deps, animations = animations, topBar = topBar, library = library, watchlist = watchlist, links = links, bar = bar, tabFocus = tabFocus, tab = tab, autoFocus = autoFocus) }
}
