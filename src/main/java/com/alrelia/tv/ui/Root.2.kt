/*
 * Drives the TV root screen's navigation through plain functions over state the caller owns: a
 * stack of page entries, the selected tab, a flag that the bar reads as shown, the bar's open tab
 * and a counter. Opening a page pushes an entry, and closing one pops it and discards that page's
 * saved state and view models. handleBack chains these moves in a fixed priority and calls onExit
 * only when none applies. Focus recovery tries the overlay, then the page, then the bar, while a
 * lifecycle observer and a watchlist watcher react to outside events.
 */
package com.alrelia.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.alrelia.tv.core.catalogue.LibraryFilters
import com.alrelia.tv.ui.components.FocusRescue
import com.alrelia.tv.ui.library.LibraryViewModel
import com.alrelia.tv.ui.watchlist.WatchlistViewModel
import com.alrelia.tv.update.UpdateController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Root screen helpers: tab selection, focus moves between the bar and pages,
// page stack handling, back handling and lifecycle observation.
private fun selectedTab(tabState: MutableState<Tab>): Tab = tabState.value

private fun readCount(countState: MutableIntState): Int = countState.intValue

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, shown: Boolean) {
    state.value = shown
}

// Requesting focus on a requester that is not attached throws; treat that as a miss.
private fun focusTab(focusRequesters: Map<Tab, FocusRequester>, tabState: MutableState<Tab>): Boolean =
    try {
        // getValue sits outside the catch, so the map must hold a requester for every tab that can
        // be selected.
        focusRequesters.getValue(selectedTab(tabState)).requestFocus(FocusDirection.Enter)
    } catch (e: IllegalStateException) {
        false
    }

private fun focusBar(
    barShown: MutableState<Boolean>,
    focusRequesters: Map<Tab, FocusRequester>,
    tabState: MutableState<Tab>,
): Boolean {
    // The flag is cleared before the focus attempt, so it stays false even when focusTab reports a
    // miss.
    writeFlag(barShown, false)
    return focusTab(focusRequesters, tabState)
}

private fun open(barShown: MutableState<Boolean>, bar: BarState, entries: SnapshotStateList<Entry>, page: Page) {
    writeFlag(barShown, true)
    bar.tab = null
    entries.add(Entry(page))
}

private fun openSignIn(entries: SnapshotStateList<Entry>, barShown: MutableState<Boolean>, bar: BarState) {
    // A second sign-in request while SignIn is already on top does nothing, so sign-in pages never
    // stack twice in a row.
    if (entries.lastOrNull()?.page != Page.SignIn) {
        open(barShown, bar, entries, Page.SignIn)
    }
}

private fun close(
    entries: SnapshotStateList<Entry>,
    barShown: MutableState<Boolean>,
    bar: BarState,
    saveable: SaveableStateHolder,
) {
    // On an empty stack nothing is removed, but the bar is still marked shown and its open tab
    // cleared.
    val entry = entries.removeLastOrNull()
    if (entry != null) {
        // Dropping the saved UI state and clearing the view-model store frees what the popped page
        // held.
        saveable.removeState(entry.key)
        entry.viewModelStore.clear()
    }
    writeFlag(barShown, true)
    bar.tab = null
}

private fun show(
    watchlist: WatchlistViewModel,
    barShown: MutableState<Boolean>,
    tabState: MutableState<Tab>,
    countState: MutableIntState,
    tab: Tab,
    fromBack: Boolean,
) {
    // Reselecting the current tab returns here, with no leave call, flag write or counter change.
    if (tab == selectedTab(tabState)) return
    // The watchlist is told it was left before the tab changes, while Watchlist is still the
    // selected tab.
    if (selectedTab(tabState) == Tab.Watchlist) watchlist.left()
    setTab(tabState, tab)
    writeFlag(barShown, !fromBack)
    // A back-driven switch bumps the counter, so three such switches take it from 0 to 3.
    if (fromBack) setCount(countState, readCount(countState) + 1)
}

private fun showLibrary(
    entries: SnapshotStateList<Entry>,
    library: LibraryViewModel,
    barShown: MutableState<Boolean>,
    bar: BarState,
    saveable: SaveableStateHolder,
    watchlist: WatchlistViewModel,
    tabState: MutableState<Tab>,
    countState: MutableIntState,
    filters: LibraryFilters,
) {
    // Each pass pops one entry, so a stack of three pages takes three close calls.
    while (entries.isNotEmpty()) {
        close(entries, barShown, bar, saveable)
    }
    library.focus.key = null
    library.collapse(false)
    library.apply(filters)
    // show returns early when Library is already selected, so the flag is set here to hold in that
    // case too.
    writeFlag(barShown, true)
    show(watchlist, barShown, tabState, countState, Tab.Library, false)
}

private fun rescueFocus(
    rescue: FocusRescue,
    barShown: MutableState<Boolean>,
    entries: SnapshotStateList<Entry>,
    focusRequesters: Map<Tab, FocusRequester>,
    tabState: MutableState<Tab>,
): Boolean = when {
    // The order is fixed: an open overlay wins, then the page, and the bar is tried only when no
    // page is open.
    rescue.overlayOpen -> {
        rescue.intoOverlay()
        true
    }
    rescue.intoPage() -> {
        writeFlag(barShown, true)
        true
    }
    entries.isEmpty() -> focusBar(barShown, focusRequesters, tabState)
    else -> false
}

private fun observeLifecycle(
    lifecycle: Lifecycle,
    controller: UpdateController?,
    scope: CoroutineScope,
    deps: Deps,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    // The first resume is the initial start; only later resumes trigger the launch.
    var resumed = false
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_PAUSE) controller?.paused()
        if (event == Lifecycle.Event.ON_RESUME) {
            if (resumed) scope.launch { rootObserverBlock(deps) }
            resumed = true
        }
    }
    lifecycle.addObserver(observer)
    return effectScope.onDispose { lifecycle.removeObserver(observer) }
}

private fun handleBack(
    bar: BarState,
    entries: SnapshotStateList<Entry>,
    onExit: () -> Unit,
    barShown: MutableState<Boolean>,
    saveable: SaveableStateHolder,
    focusRequesters: Map<Tab, FocusRequester>,
    tabState: MutableState<Tab>,
    watchlist: WatchlistViewModel,
    countState: MutableIntState,
) {
    val openTab = bar.tab
    when {
        entries.isNotEmpty() -> close(entries, barShown, bar, saveable)
        // focusBar runs only when no tab is open on the bar; if it fails, the next branches are
        // tried.
        openTab == null && focusBar(barShown, focusRequesters, tabState) -> Unit
        selectedTab(tabState) != Tab.Recommend -> show(
            watchlist,
            barShown,
            tabState,
            countState,
            Tab.Recommend,
            true
        )
        // Reached only with Recommend selected; it refocuses the bar tab before giving up and
        // exiting.
        openTab != null && openTab != Tab.Recommend && focusTab(focusRequesters, tabState) -> Unit
        else -> onExit()
    }
}

@Composable
private fun WatchlistEmptied(model: WatchlistViewModel, onEmptied: () -> Unit) {
    val groups by model.groups.collectAsState()
    // null means the groups are not loaded yet, which never counts as emptied.
    val present = groups?.run { updates.isNotEmpty() || ready.isNotEmpty() || waiting.isNotEmpty() }
    // rememberSaveable keeps the last known presence across recreation, so emptying is not missed
    // or repeated.
    val wasPresent = rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(present) {
        // Fires only on a change from present to all three lists empty, after one frame has
        // passed.
        if (present == false && wasPresent.value) {
            withFrameNanos {}
            onEmptied()
        }
        wasPresent.value = present == true
    }
}
