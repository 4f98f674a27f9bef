/*
 * Draws the current tab through TabContent. Only while the watchlist tab is shown does it give
 * WatchlistEmptied a callback that may send focus to the bar.
 */
package com.alrelia.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.alrelia.tv.ui.library.LibraryViewModel
import com.alrelia.tv.ui.watchlist.WatchlistViewModel

// Composes the selected tab body; an emptied watchlist moves focus back to the bar.
@Composable
internal fun RootTabContent(
    deps: Deps,
    animations: Boolean,
    topBar: @Composable () -> Unit,
    library: LibraryViewModel,
    watchlist: WatchlistViewModel,
    links: Nav,
    bar: BarState,
    tabFocus: Map<Tab, FocusRequester>,
    tab: MutableState<Tab>,
    autoFocus: MutableState<Boolean>,
) {
    TabContent(tab = tab.value, deps = deps, animations = animations, topBar = topBar, library = library, watchlist = watchlist, links = links)
    if (tab.value == Tab.Watchlist) {
        // remember keeps one callback instance across recompositions while bar, tabFocus and tab
        // stay the same objects. The callback reads bar.tab when it runs, not when it is created.
        val function = remember(bar, tabFocus, tab) {
            {
                // Focus moves only when bar.tab is null; otherwise the callback does nothing.
                if (bar.tab == null) {
                    rootFocusBar(autoFocus, tabFocus, tab)
                }
            }
        }
        WatchlistEmptied(watchlist = watchlist, content = function)
    }
}
