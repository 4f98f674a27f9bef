/*
 * Builds the TV app's root screen: a tab layer with its top bar, a stack of pages that replaces
 * the tabs while it is non-empty, and the prompts from the update controller. Navigation goes
 * through one Nav object whose lambdas change the remembered stack, tab, bar and auto-focus state,
 * and Back unwinds that same state in a fixed order. A focus safety net runs alongside: when the
 * root loses focus, a 1dp catcher takes it a frame later, and the next D-pad key hands focus back
 * to a real target through rescueFocus.
 */
package com.alrelia.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusTarget
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.KeyEventType.Companion.KeyDown
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.alrelia.tv.BuildConfig
import com.alrelia.tv.core.api.ApiError
import com.alrelia.tv.core.api.Media
import com.alrelia.tv.core.api.MediaDetail
import com.alrelia.tv.core.api.Resource
import com.alrelia.tv.core.catalogue.LibraryFilters
import com.alrelia.tv.core.catalogue.parseFilters
import com.alrelia.tv.core.netdisk.NetdiskException
import com.alrelia.tv.core.update.UpdateState
import com.alrelia.tv.ui.components.FocusRescue
import com.alrelia.tv.ui.components.LocalAutoFocus
import com.alrelia.tv.ui.components.LocalFocusRescue
import com.alrelia.tv.ui.components.LocalNavUp
import com.alrelia.tv.ui.components.tryFocus
import com.alrelia.tv.ui.search.SearchScreen
import com.alrelia.tv.ui.search.SearchViewModel
import com.alrelia.tv.update.UpdateController
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

import com.alrelia.tv.ui.home.HomeScreen
import com.alrelia.tv.ui.home.HomeViewModel
import com.alrelia.tv.ui.library.LibraryScreen
import com.alrelia.tv.ui.library.LibraryViewModel
import com.alrelia.tv.ui.watchlist.WatchlistScreen
import com.alrelia.tv.ui.watchlist.WatchlistViewModel
import com.alrelia.tv.ui.detail.DetailScreen
import com.alrelia.tv.ui.detail.DetailViewModel
import com.alrelia.tv.ui.person.PersonScreen
import com.alrelia.tv.ui.person.PersonViewModel
import com.alrelia.tv.ui.records.RecordsScreen
import com.alrelia.tv.ui.records.RecordsViewModel
import com.alrelia.tv.ui.records.syncTransfers
import com.alrelia.tv.ui.transfer.TransferScreen
import com.alrelia.tv.ui.transfer.TransferViewModel
import com.alrelia.tv.ui.account.AccountScreen
import com.alrelia.tv.ui.account.AccountViewModel
import com.alrelia.tv.ui.account.DefaultFolderScreen
import com.alrelia.tv.ui.account.DefaultFolderViewModel
import com.alrelia.tv.ui.account.NetdiskScreen
import com.alrelia.tv.ui.signin.SignInScreen
import com.alrelia.tv.ui.signin.SignInViewModel
import com.alrelia.tv.ui.reports.ReportsScreen
import com.alrelia.tv.ui.reports.ReportsViewModel
import com.alrelia.tv.ui.vip.VipScreen
import com.alrelia.tv.ui.vip.VipViewModel
import com.alrelia.tv.ui.wishes.WishesScreen
import com.alrelia.tv.ui.wishes.WishesViewModel
import com.alrelia.tv.ui.update.UpdateDialog
import com.alrelia.tv.ui.update.UpdateGate

/**
 * Keys that, while only the catcher or nothing holds focus, trigger a focus rescue and are
 * consumed instead of being dispatched.
 */
internal val NET_KEYS =
    setOf(Key.DirectionUp, Key.DirectionDown, Key.DirectionLeft, Key.DirectionRight, Key.DirectionCenter, Key.Enter, Key.NumPadEnter)

/** The remote's side swipes, which the bar-key block treats like Left and Right. */
private val SWIPE_LEFT = Key.SystemNavigationLeft
private val SWIPE_RIGHT = Key.SystemNavigationRight
private val SWIPE_KEYS = setOf(SWIPE_LEFT, SWIPE_RIGHT)

/** Root of the TV UI: the top bar tabs, the page stack over them and the update prompts */
@Composable
fun Root(deps: Deps, animations: Boolean, onExit: () -> Unit) {
    // Saveable so the selected tab survives recreation; the state object itself is handed to
    // helpers that switch tabs from outside composition.
    val tabState = rememberSaveable { mutableStateOf(Tab.Recommend) }
    var tab by tabState
    // Shared through LocalAutoFocus; while the bar holds a key it is true exactly when the top bar
    // does not have focus.
    val autoFocus = remember { mutableStateOf(true) }
    val bar = remember { BarState() }
    // Bumping it returns focus to the current tab
    val refocusState = remember { mutableIntStateOf(0) }
    var refocus by refocusState
    // Pages opened over the tabs; the last one is shown
    val stack = remember { mutableStateListOf<Entry>() }
    // One persistent requester per tab so the active tab can claim focus on return
    val tabFocus = remember { Tab.entries.associateWith { FocusRequester() } }
    // Keeps saved UI state per screen; passed to close and to both content functions so state can
    // outlive a page leaving composition.
    val holder = rememberSaveableStateHolder()
    // Distinct keys keep both view models apart in the same store owner.
    val library: LibraryViewModel = viewModel(key = "library") { LibraryViewModel(deps.platform, deps.session) }
    val watchlist: WatchlistViewModel = viewModel(key = "watchlist") { WatchlistViewModel(deps.platform, deps.watch, deps.session) }
    val updates by deps.watch.updates.collectAsState() // Watchlist update count
    val replyDot by deps.reportDot.dot.collectAsState()
    val wishSeenDot by deps.wishDot.dot.collectAsState()
    val scope = rememberCoroutineScope()
    val rescue = remember { FocusRescue() }
    val net = remember { SafetyNet() }
    val requester = remember { FocusRequester() }
    val upgrade = deps.updates
    // Without an update controller the state is None, so neither the gate nor the optional dialog
    // can appear.
    val updateState = upgrade?.state?.collectAsState()?.value ?: UpdateState.None
    // Whether the optional update dialog is open
    val dialogOpen = upgrade?.dialogOpen?.collectAsState()?.value == true && updateState is UpdateState.Optional
    // Makes focus recovery run only on an open-to-closed transition, not on the first composition
    // while the dialog is closed.
    var dialogWasShown by remember { mutableStateOf(false) }
    // Built once; the lambdas capture the remembered holders, so they act on current values when
    // called.
    val nav = remember { Nav({ open(autoFocus, bar, stack, it) }, { close(stack, autoFocus, bar, holder) }, { openSignIn(stack, autoFocus, bar) }, { showLibrary(stack, library, autoFocus, bar, holder, watchlist, tabState, refocusState, it) }) }

    // On leaving composition every entry is cleared before the stack is emptied.
    DisposableEffect(Unit) { onDispose { stack.forEach(Entry::clear); stack.clear() } }
    // An expired session falls back to sign-in
    LaunchedEffect(Unit) {
        deps.session.expired.collect(RootSignInCollector(stack, autoFocus, bar))
    }
    LaunchedEffect(Unit) { startUp(deps) }
    LaunchedEffect(Unit) {
        upgrade?.resumed()
        upgrade?.check(false)
    }
    // Once the optional dialog closes, wait a frame and take focus back if nothing real holds it
    LaunchedEffect(dialogOpen) {
        // Trace: open sets the flag and stops; on close the flag is reset, one frame passes, then
        // focus is rescued if the root lacks focus or only the catcher has it.
        if (dialogOpen) {
            dialogWasShown = true
            return@LaunchedEffect
        }
        if (!dialogWasShown) return@LaunchedEffect
        dialogWasShown = false
        withFrameNanos { }
        if (!net.hasFocus || net.onCatcher) rescueFocus(rescue, autoFocus, stack, tabFocus, tabState)
    }
    // Bumping refocus returns focus to the current tab on the next frame
    LaunchedEffect(refocus) {
        // Skips the initial 0; every later increment relaunches this effect once.
        if (refocus == 0) return@LaunchedEffect
        withFrameNanos { }
        focusTab(tabFocus, tabState)
    }
    // Re-check for updates whenever the app returns to the foreground
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on lifecycle so the observer moves if the owner changes and is always removed on
    // dispose.
    DisposableEffect(lifecycle) { observeLifecycle(lifecycle, upgrade, scope, deps, this) }
    // Back closes the top page, then focuses the bar, then returns to Recommend, then exits
    BackHandler(onBack = RootOnBack(bar, stack, onExit, autoFocus, holder, tabFocus, tabState, watchlist, refocusState))
    val topBar: @Composable () -> Unit = {
        val shown = tab
        // Focus leaving the bar drops its held key: that key's key-up reaches the page, not the bar,
        // and a key left held would swallow every Up and Down on the page.
        Box(Modifier.onFocusChanged { if (bar.key != null) { autoFocus.value = !it.hasFocus ; if (!it.hasFocus) bar.key = null } }.onPreviewKeyEvent(RootBarKeyHandler(bar))) {
            // The click only acts if the tab captured at composition is still current, which
            // ignores clicks made against a stale tab.
            TopBar(tab, tabFocus, updates > 0, replyDot || wishSeenDot, { if (shown == tab) show(watchlist, autoFocus, tabState, refocusState, it, true) }) { bar.tab = it }
        }
    }

    val entry = stack.lastOrNull()
    CompositionLocalProvider(LocalAutoFocus provides autoFocus, LocalFocusRescue provides rescue) {
        Box(
            Modifier.fillMaxSize()
                .onFocusChanged { net.hasFocus = it.hasFocus ; if (!it.hasFocus) { net.job?.cancel() ; net.job = scope.launch(block = RootFocusCatcher(net, requester)) } }
                // A D-pad key while no real target holds focus takes focus back instead of getting lost
                .onPreviewKeyEvent(RootKeyHandler(net, rescue, autoFocus, stack, tabFocus, tabState))
        ) {
            // 1dp focus catcher that holds focus while nothing else does
            Box(Modifier.size(1.dp).focusRequester(requester).focusProperties { canFocus = net.catching }.onFocusChanged { net.onCatcher = it.isFocused ; if (!it.isFocused) net.catching = false }.focusTarget())

            // A forced update replaces the whole UI with the gate; only an Optional state opens
            // the dialog.
            if (upgrade != null && updateState is UpdateState.Forced) {
                UpdateGate(upgrade, onExit)
            } else {
                if (entry == null) {
                    Box(Modifier.fillMaxSize().onPreviewKeyEvent {
                        // Side keys and Enter act on the bar while it holds a key
                        if (it.type != KeyDown || bar.key == null) false else when (it.key) {
                            Key.DirectionLeft, Key.DirectionRight, SWIPE_LEFT, SWIPE_RIGHT -> {
                                val vis = when {
                                    // Without both back and forward the choice is bar.blocked;
                                    // without a selector, swipe keys hide and arrows show;
                                    // otherwise only DirectionLeft hides. With everything set,
                                    // DirectionRight shows the bar at DirectionRight and
                                    // DirectionLeft resets it.
                                    bar.back == null || bar.forward == null -> bar.blocked
                                    bar.selector == null -> it.key !in SWIPE_KEYS
                                    else -> it.key != Key.DirectionLeft
                                }
                                bar.key = null
                                if (vis) bar.showAt(Key.DirectionRight) else bar.reset()
                                true
                            }
                            Key.DirectionCenter, Key.Enter -> { bar.key = null ; true }
                            // Consumed so vertical moves cannot carry focus away while the bar
                            // holds a key.
                            Key.DirectionDown, Key.DirectionUp -> true
                            else -> false
                        }
                    }) { CompositionLocalProvider(LocalNavUp provides tabFocus.getValue(tab)) { RootTabPage(holder, tabState, deps, animations, topBar, library, watchlist, nav, bar, tabFocus, autoFocus) } }
                } else CompositionLocalProvider(LocalViewModelStoreOwner provides entry) { RootPageEntry(holder, entry, deps, animations, nav) }
                // Rendered last so it paints above whichever page opened it
                if (upgrade != null) UpdateDialog(upgrade)
            }
        }
    }
}

/*
 * Drives the TV root screen's navigation through plain functions over state the caller owns: a
 * stack of page entries, the selected tab, a flag that the bar reads as shown, the bar's open tab
 * and a counter. Opening a page pushes an entry, and closing one pops it and discards that page's
 * saved state and view models. handleBack chains these moves in a fixed priority and calls onExit
 * only when none applies. Focus recovery tries the overlay, then the page, then the bar, while a
 * lifecycle observer and a watchlist watcher react to outside events.
 */
// Root screen helpers: tab selection, focus moves between the bar and pages,
// page stack handling, back handling and lifecycle observation.
private fun selectedTab(tabState: MutableState<Tab>): Tab = tabState.value

private fun readCount(countState: MutableIntState): Int = countState.intValue

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, shown: Boolean) {
    state.value = shown
}

private fun setTab(tabState: MutableState<Tab>, tab: Tab) {
    tabState.value = tab
}

private fun setCount(countState: MutableIntState, count: Int) {
    countState.intValue = count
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
            if (resumed) scope.launch(block = RootInFrontObserver(deps))
            resumed = true
        }
    }
    lifecycle.addObserver(observer)
    return LifecycleDisposer(lifecycle, observer)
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

/*
 * Picks and wires the screen for the selected tab of the TV app. Every callback leads to the
 * shared Nav object: it either opens a Page or switches to the library with parsed filters. View
 * models come from the Compose viewModel store under fixed keys, so each screen keeps its state
 * while the user switches tabs. The library and watchlist models are passed in by the caller and
 * not created here.
 */
/**
 * The content of one tab, with its callbacks wired to [nav]. The when is exhaustive over the enum [Tab],
 * so a new tab without a branch here is rejected by the compiler.
 */
@Composable
private fun TabContent(
    tab: Tab,
    deps: Deps,
    animations: Boolean,
    inset: @Composable () -> Unit,
    libraryModel: LibraryViewModel,
    watchlistModel: WatchlistViewModel,
    nav: Nav,
) {
    val platform = deps.platform
    // A bound reference, so every screen resolves poster URLs through the same platform instance.
    val poster = platform::imageUrl
    // Only the media id goes into the page, so the detail screen loads its own data.
    val openDetail: (Media) -> Unit = { nav.open(Page.Detail(it.id)) }
    val openTransfer = { detail: MediaDetail, resource: Resource, episode: Int? ->
        nav.open(Page.Transfer(detail, resource, episode))
    }
    when (tab) {
        // Recommend, Movie, TV and Animation are the same screen over a different kind.
        Tab.Recommend, Tab.Movie, Tab.Tv, Tab.Animation -> {
            // A null kind becomes an empty string, so the key always has text after "home-".
            val kind = tab.kind.orEmpty()
            // The key includes the kind, so the four home-style tabs each get their own
            // HomeViewModel. The factory runs only when the store has no model under that key.
            val model = viewModel<HomeViewModel>(key = "home-$kind") {
                HomeViewModel(deps.platform, kind, deps.homeCache)
            }
            // Filter maps are parsed with the library model's current year before the app switches
            // to the library.
            HomeScreen(model, poster, inset, deps.watch, animations,
                openDetail, { nav.library(parseFilters(it, libraryModel.year)) }, openTransfer, nav.signIn)
        }
        Tab.Search -> {
            val model = viewModel<SearchViewModel>(key = "search") {
                // The hot list is loaded through the shared home cache each time the model asks.
                SearchViewModel(deps.platform, deps.store, hotListLoader(deps))
            }
            SearchScreen(model, poster, inset, openDetail,
                openPerson = { nav.open(Page.Person(it)) },
                openFilter = { nav.library(parseFilters(mapOf("q" to it), libraryModel.year)) },
                openWishes = {
                    nav.open(Page.Wishes)
                    if (deps.session.session.value == null) {
                        nav.signIn()
                    }
                })
        }
        Tab.Library -> LibraryScreen(
            vm = libraryModel,
            imageUrl = poster,
            topBar = inset,
            signedIn = deps.session.session.collectAsState().value != null,
            onSignIn = nav.signIn,
            onOpen = openDetail,
        )
        Tab.Watchlist -> WatchlistScreen(
            vm = watchlistModel,
            imageUrl = poster,
            topBar = inset,
            onOpen = openDetail,
            onTransfer = openTransfer,
            onSignIn = nav.signIn,
        )
        Tab.Account -> {
            val update = deps.updates
            // This is false when no update service exists or the state is anything other than
            // UpdateState.Optional.
            val available = update?.state?.collectAsState()?.value is UpdateState.Optional
            // This scope is tied to the composition, so a check launched from the about action is
            // cancelled when this screen leaves.
            val scope = rememberCoroutineScope()
            // Tell the controller whenever this screen stops or is left, for as long as it is shown.
            if (update != null) {
                val lifecycle = LocalLifecycleOwner.current.lifecycle
                // Keyed on both values, so the observer is registered again if either changes. It
                // is removed on dispose, which also tells the controller the tab was left.
                DisposableEffect(update, lifecycle) { observeTabStop(lifecycle, update) }
            }
            val model = viewModel<AccountViewModel>(key = "account") {
                AccountViewModel(deps.platform, deps.netdisk, deps.session, deps.store)
            }
            // The about action opens the update dialog when an update is known and otherwise runs
            // a fresh check. It does nothing when no update service exists.
            AccountScreen(
                vm = model,
                session = deps.session,
                topBar = inset,
                onSignIn = nav.signIn,
                onRecords = { nav.open(Page.Records()) },
                onReports = { nav.open(Page.Reports) },
                onWishes = { nav.open(Page.Wishes) },
                onNetdisk = { nav.open(Page.Netdisk(false)) },
                onDefaultFolder = { nav.open(Page.DefaultFolder) },
                onVip = { nav.open(Page.Vip) },
                reportsDot = deps.reportDot.dot.collectAsState().value,
                wishesDot = deps.wishDot.dot.collectAsState().value,
                aboutValue = if (available) "${BuildConfig.VERSION_NAME} \u00b7 \u6709\u65b0\u7248\u672c" else BuildConfig.VERSION_NAME,
                aboutDot = available,
                aboutResult = update?.aboutResult?.collectAsState()?.value,
                onAbout = { update?.let { if (available) it.openDialog() else scope.launch { checkUpdate(it) } } },
            )
        }
    }
}

/*
 * Renders the current full-screen page: PageContent switches on the Page variant, builds that
 * page's ViewModel from shared Deps through a remembered factory, and passes it, the image URL
 * resolver and Nav callbacks to the matching screen. Page arguments such as ids or a detail reach
 * the ViewModel constructor inside the factory. observeTabStop ties UpdateController.mineLeft to
 * lifecycle stop and to leaving composition.
 */
/** 生命周期进入 ON_STOP 时调用 controller.mineLeft()；离开组合时移除观察者。 */
private fun DisposableEffectScope.observeTabStop(
    lifecycle: Lifecycle,
    controller: UpdateController
): DisposableEffectResult {
    // The observer is notified of every lifecycle event but acts only on ON_STOP, so mineLeft runs
    // each time the owner stops.
    val obs = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP) controller.mineLeft()
    }
    lifecycle.addObserver(obs)
    // Disposal detaches the observer so a departed composable no longer reacts, and calls mineLeft
    // once more; a stop followed by disposal therefore calls it twice.
    return TabContentDisposable(lifecycle, obs, controller)
}

/** 将当前页渲染为全屏页面。 */
@Composable
internal fun PageContent(page: Page, deps: Deps, animations: Boolean, nav: Nav) {
    // One bound reference to deps.platform.imageUrl is handed to every screen that shows images,
    // so they all resolve URLs the same way.
    val url = deps.platform::imageUrl
    when (page) {
        is Page.Detail -> {
            // page 入 remember 的 key：页面变化时换新工厂。
            val vm = viewModel<DetailViewModel>(factory = remember(deps, page) {
                viewModelFactory { initializer { DetailViewModel(deps.platform, deps.session, deps.watch, page.id) } }
            })
            DetailScreen(
                vm, url, animations,
                { d, ep, ss -> nav.open(Page.Transfer(d, ep, ss)) },
                { nav.open(Page.Person(it)) },
                { nav.open(Page.Detail(it)) },
                nav.library,
                nav.signIn,
                { nav.open(Page.Vip) }
            )
        }
        is Page.Person -> {
            // The remember key includes page, so opening another person gives a factory that
            // captures the new page.id.
            val vm = viewModel<PersonViewModel>(factory = remember(deps, page) {
                viewModelFactory { initializer { PersonViewModel(deps.platform, page.id) } }
            })
            PersonScreen(vm, url, { nav.open(Page.Detail(it.id)) })
        }
        is Page.Transfer -> {
            // The factory captures the page's detail, resource and season, and page is in the
            // remember key for the same reason as Detail.
            val vm = viewModel<TransferViewModel>(factory = remember(deps, page) {
                viewModelFactory {
                    initializer { TransferViewModel(deps.platform, deps.netdisk, deps.session, deps.store, page.detail, page.resource, page.season) }
                }
            })
            // onRecords closes this page before opening Records with its default arguments, while
            // onFeedback opens Records for the given id without closing; onBind115 opens
            // Netdisk with autoStart set to true.
            TransferScreen(vm, url, onSignIn = nav.signIn, onVip = { nav.open(Page.Vip) }, onBind115 = { nav.open(Page.Netdisk(autoStart = true)) }, onRecords = { nav.close(); nav.open(Page.Records()) }, onFeedback = { nav.open(Page.Records(it)) }, onClose = nav.close)
        }
        is Page.Records -> {
            // Keyed on deps only, because reportId goes to RecordsScreen rather than into the
            // ViewModel.
            val vm = viewModel<RecordsViewModel>(factory = remember(deps) {
                viewModelFactory { initializer { RecordsViewModel(deps.platform, deps.netdisk, deps.session, deps.store, deps.io) } }
            })
            RecordsScreen(vm, url, page.reportId, nav.signIn)
        }
        // Reports, Wishes, Vip, SignIn and DefaultFolder match without is, so each is a single
        // object with no arguments and its factory depends only on deps.
        Page.Reports -> {
            val vm = viewModel<ReportsViewModel>(factory = remember(deps) {
                viewModelFactory { initializer { ReportsViewModel(deps.platform, deps.session, deps.reportDot) } }
            })
            ReportsScreen(vm, url, { nav.open(Page.Detail(it)) }, nav.signIn)
        }
        Page.Wishes -> {
            val vm = viewModel<WishesViewModel>(factory = remember(deps) {
                viewModelFactory { initializer { WishesViewModel(deps.platform, deps.session, deps.wishDot) } }
            })
            // WishesScreen takes deps.session directly as well as through its ViewModel.
            WishesScreen(vm, deps.session, url, { nav.open(Page.Detail(it)) }, nav.signIn, { nav.open(Page.Vip) })
        }
        Page.Vip -> {
            val vm = viewModel<VipViewModel>(factory = remember(deps) {
                viewModelFactory { initializer { VipViewModel(deps.platform, deps.session) } }
            })
            VipScreen(vm, deps.session, nav.signIn)
        }
        Page.SignIn -> {
            val vm = viewModel<SignInViewModel>(factory = remember(deps) {
                viewModelFactory { initializer { SignInViewModel(deps.platform, deps.session) } }
            })
            // nav.close is the screen's only exit, so sign-in returns to whichever page opened it.
            SignInScreen(vm, nav.close)
        }
        Page.DefaultFolder -> {
            val vm = viewModel<DefaultFolderViewModel>(factory = remember(deps) {
                viewModelFactory { initializer { DefaultFolderViewModel(deps.netdisk, deps.store) } }
            })
            DefaultFolderScreen(vm, nav.close)
        }
        is Page.Netdisk -> {
            // autoStart is passed to NetdiskScreen rather than into the ViewModel, which is why
            // the factory is keyed on deps only.
            val vm = viewModel<AccountViewModel>(factory = remember(deps) {
                viewModelFactory { initializer { AccountViewModel(deps.platform, deps.netdisk, deps.session, deps.store) } }
            })
            NetdiskScreen(vm, page.autoStart, nav.close)
        }
    }
}

/*
 * Runs the app's startup and return-to-foreground routines, each reloading the session and then
 * the watchlist in order, and reads the home "hot" shelf through the shared home cache. Errors are
 * swallowed so that one failing step never stops the steps after it.
 */
/**
 * 首页 "hot" 分区的条目。
 *
 * [homeCache] 里没有首页数据时拉取一次并写入缓存；首页里没有 "hot" 分区则返回空列表。
 */
suspend fun hotList(deps: Deps): List<Media> {
    val home = deps.homeCache[""] ?: deps.platform.home("").also { deps.homeCache[""] = it }
    return home.shelves.firstOrNull { it.key == "hot" }?.items.orEmpty()
}

/**
 * The session is reloaded first so that the login check before syncing transfers sees the
 * refreshed state.
 */
private suspend fun startUp(deps: Deps) {
    try { deps.session.reload() } catch (_: ApiError) {}
    readWatchlist(deps)
    try { deps.netdisk.checkAccount() } catch (_: NetdiskException) {}
    // 仅在已登录时同步网盘转存记录。
    if (deps.session.session.value != null) {
        try { syncTransfers(deps.platform, deps.netdisk) } catch (_: ApiError) {} catch (_: NetdiskException) {}
    }
}

/** App 回到前台：通知更新检查 -> 重新加载登录态 -> 刷新 watchlist。 */
suspend fun inFront(deps: Deps) {
    // When no update checker is present this whole step is skipped, and resumed always runs before
    // checkIfDue.
    deps.updates?.let {
        it.resumed()
        it.checkIfDue()
    }
    try { deps.session.reload() } catch (_: ApiError) {} catch (_: IOException) {}
    readWatchlist(deps)
}

private suspend fun readWatchlist(
    deps: Deps,
) {
    // 刷新失败时忽略错误。
    try { deps.watch.refresh() } catch (_: ApiError) {} catch (_: IOException) {}
}

/*
 * Keeps bar.key equal to the key just pressed: a key-down stores it, and any other event type
 * clears it to null.
 */
// Records the pressed key on the bar state and never consumes the event.
private class RootBarKeyHandler(private val bar: BarState) : (KeyEvent) -> Boolean {
    override operator fun invoke(e: KeyEvent): Boolean {
        this.bar.key = if (e.type == KeyEventType.KeyDown) e.key else null
        // Returning false lets the event continue to other handlers.
        return false
    }

}

/*
 * A suspending block that tries to put focus on the catcher requester, guided by the SafetyNet
 * flags hasFocus and catching.
 */
// Waits one frame, then moves focus to the catcher unless the safety net already has focus.
private class RootFocusCatcher(
    private val net: SafetyNet,
    private val catcher: FocusRequester,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Suspends until the next frame, so the check and the focus request run after it rather
        // than during the current one.
        withFrameNanos { _ ->
        }
        if (net.hasFocus) {
            return
        }
        // catching is set before the request and cleared again if tryFocus reports failure, so it
        // stays true only after a successful request.
        net.catching = true
        if (!this.catcher.tryFocus()) {
            net.catching = false
        }
    }

}

/*
 * Wraps inFront as a suspending block; the coroutine scope is ignored and only deps is passed.
 */
// Runs inFront for the deps inside a coroutine.
private class RootInFrontObserver(private val deps: Deps) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) { inFront(this.deps) }

}

/*
 * Works with SafetyNet in two steps. When the catcher holds focus and a net key goes down, it asks
 * rescueFocus to move focus and records the key. It then consumes that key's matching key-up.
 */
// Swallows the key-up of a rescued key; on key-down of a net key while the catcher holds focus, rescues focus.
private class RootKeyHandler(
    private val net: SafetyNet,
    private val rescue: FocusRescue,
    private val autoFocus: MutableState<Boolean>,
    private val stack: SnapshotStateList<Entry>,
    private val tabFocus: Map<Tab, FocusRequester>,
    private val tab: MutableState<Tab>,
) : (KeyEvent) -> Boolean {
    override operator fun invoke(e: KeyEvent): Boolean {
        // Consuming the recorded key's release keeps it from reaching whatever gained focus from
        // the rescue, and clearing swallow means this happens only once.
        if (e.type == KeyEventType.KeyUp && e.key == net.swallow) {
            net.swallow = null
            return true
        }
        // Only key-down events for keys in NET_KEYS, while net.onCatcher is true, can trigger a
        // rescue; everything else passes through unconsumed.
        if (e.type != KeyEventType.KeyDown || !net.onCatcher || !NET_KEYS.contains(element = e.key)) {
            return false
        }
        // If the rescue fails, the key-down is not consumed and swallow stays as it was.
        if (!rescueFocus(this.rescue, autoFocus, this.stack, this.tabFocus, this.tab)) {
            return false
        }
        // Recording the key arms the key-up branch above. A later rescue overwrites it, so only
        // the most recent rescued key is swallowed.
        net.swallow = e.key
        return true
    }

}

/*
 * Bundles nine pieces of root screen state into a no-argument function object, so they can be
 * passed around as one callback. Each call reads the fields and hands them unchanged to
 * handleBack.
 */
// Captures the root shell state and forwards it to the root callback.
private class RootOnBack(
    private val bar: BarState,
    private val stack: SnapshotStateList<Entry>,
    private val onExit: () -> Unit,
    private val autoFocus: MutableState<Boolean>,
    private val holder: SaveableStateHolder,
    private val tabFocus: Map<Tab, FocusRequester>,
    private val tab: MutableState<Tab>,
    private val watchlist: WatchlistViewModel,
    private val refocusState: MutableIntState,
) : () -> Unit {
    /**
     * The state holders are shared references, not copies. Changes handleBack makes through them
     * are seen by every other holder of the same objects.
     */
    override fun invoke(): Unit = handleBack(this.bar, this.stack, this.onExit, this.autoFocus, this.holder, this.tabFocus, this.tab, this.watchlist, this.refocusState)

}

/*
 * Wraps PageContent for the top stack entry in a SaveableStateProvider keyed by top.key, so saved
 * state follows the entry rather than its page type.
 */
// Saves and restores the state of the top stack entry's page.
@Composable
private fun RootPageEntry(
    holder: SaveableStateHolder,
    top: Entry,
    deps: Deps,
    animations: Boolean,
    links: Nav,
) {
    holder.SaveableStateProvider(key = top.key) { PageContent(top.page, deps, animations, links) }
}

/*
 * Turns a flow of Unit signals into navigation: every emitted value triggers openSignIn with
 * the shared stack, auto-focus flag and bar state.
 */
// Opens the sign-in page for every emitted sign-in request.
private class RootSignInCollector(
    private val stack: SnapshotStateList<Entry>,
    private val autoFocus: MutableState<Boolean>,
    private val bar: BarState,
) : FlowCollector<Unit> {
    /**
     * The emitted value carries nothing, and a repeated signal simply calls openSignIn again.
     */
    override suspend fun emit(value: Unit): Unit = openSignIn(this.stack, this.autoFocus, this.bar)

}

/*
 * Draws the current tab through TabContent. Only while the watchlist tab is shown does it give
 * WatchlistEmptied a callback that may send focus to the bar.
 */
// Composes the selected tab body; an emptied watchlist moves focus back to the bar.
@Composable
private fun RootTabContent(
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
    TabContent(tab = tab.value, deps = deps, animations = animations, inset = topBar, libraryModel = library, watchlistModel = watchlist, nav = links)
    if (tab.value == Tab.Watchlist) {
        // remember keeps one callback instance across recompositions while bar, tabFocus and tab
        // stay the same objects. The callback reads bar.tab when it runs, not when it is created.
        val onEmptied = remember(bar, tabFocus, tab) {
            {
                // Focus moves only when bar.tab is null; otherwise the callback does nothing.
                if (bar.tab == null) {
                    focusBar(autoFocus, tabFocus, tab)
                }
            }
        }
        WatchlistEmptied(model = watchlist, onEmptied = onEmptied)
    }
}

/*
 * Wraps RootTabContent in a SaveableStateProvider keyed by the tab's enum name. Each tab therefore
 * keeps its own saved state in the shared holder, and switching back restores what was saved under
 * that name.
 */
// Saves and restores the state of the selected root tab.
@Composable
private fun RootTabPage(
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

/*
 * Disposal result for a DisposableEffect: when the effect leaves composition or restarts, every
 * entry still in stack has its ViewModelStore cleared.
 */
/** Clears the view model store of every stacked entry on disposal. */
private class StackDisposer(private val stack: SnapshotStateList<Entry>) : DisposableEffectResult {
    override fun dispose() {
        for (entry in this.stack) {
            entry.viewModelStore.clear()
        }
    }

}

/*
 * Disposal result that undoes a lifecycle observer registration, so the observer stops receiving
 * events once the effect leaves composition or restarts.
 */
// Removes the lifecycle observer on disposal.
private class LifecycleDisposer(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() { this.lifecycle.removeObserver(observer = this.observer) }

}

/*
 * Suspends until the controller's check call returns, so callers need a coroutine scope.
 */
/** 以 true 调用更新检查。 */
private suspend fun checkUpdate(upgrade: UpdateController) {
    upgrade.check(true)
}

/*
 * Compose calls dispose when the effect leaves composition or its keys change, so all cleanup for
 * the tab content runs here.
 */
/** dispose 时注销生命周期观察者，并通知 [UpdateController]。 */
private class TabContentDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val upgrade: UpdateController,
) : DisposableEffectResult {
    override fun dispose() {
        // This runs first, so the observer gets no further lifecycle events before the controller
        // is told.
        lifecycle.removeObserver(observer)
        upgrade.mineLeft()
    }
}

/** 加载热门列表的挂起函数。 */
private fun hotListLoader(deps: Deps): suspend () -> List<Media> = { hotList(deps) }
