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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusTarget
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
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
import com.alrelia.tv.core.update.UpdateState
import com.alrelia.tv.ui.components.FocusRescue
import com.alrelia.tv.ui.components.LocalAutoFocus
import com.alrelia.tv.ui.components.LocalFocusRescue
import com.alrelia.tv.ui.components.LocalNavUp
import com.alrelia.tv.ui.library.LibraryViewModel
import com.alrelia.tv.ui.update.UpdateDialog
import com.alrelia.tv.ui.update.UpdateGate
import com.alrelia.tv.ui.watchlist.WatchlistViewModel
import kotlinx.coroutines.launch

/**
 * Keys that, while only the catcher or nothing holds focus, trigger a focus rescue and are
 * consumed instead of being dispatched.
 */
internal val NET_KEYS =
    setOf(Key.DirectionUp, Key.DirectionDown, Key.DirectionLeft, Key.DirectionRight, Key.DirectionCenter, Key.Enter, Key.NumPadEnter)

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
    val us = upgrade?.state?.collectAsState()?.value ?: UpdateState.None
    // Whether the optional update dialog is open
    val dialogOpen = upgrade?.dialogOpen?.collectAsState()?.value == true && us is UpdateState.Optional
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
        deps.session.expired.collect { openSignIn(stack, autoFocus, bar) }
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
        if (!net.has || net.onCatcher) rescueFocus(rescue, autoFocus, stack, tabFocus, tabState)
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
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) {
                upgrade?.resumed()
                scope.launch { upgrade?.check(false) }
            }
        }
        lifecycle.addObserver(obs)
        onDispose { lifecycle.removeObserver(obs) }
    }
    // Back closes the bar, then the top page, then leaves the current tab, then exits
    BackHandler {
        // Order matters: a held bar key is dropped first, so Back never closes a page while the
        // bar is active.
        when {
            bar.key != null -> {
                bar.key = null
                // Leaving the bar while focus was inside it lands on the My tab.
                if (!autoFocus.value) tab = Tab.My
            }
            stack.isNotEmpty() -> close(stack, autoFocus, bar, holder)
            tab != Tab.Recommend -> {
                // From any other tab, Back goes to My when watchlist.reopen is set and to
                // Recommend otherwise, then asks for refocus.
                tab = if (watchlist.reopen) Tab.My else Tab.Recommend
                refocus++
            }
            else -> onExit()
        }
    }
    val topBar: @Composable () -> Unit = {
        val shown = tab
        Box(Modifier.onFocusChanged { if (bar.key != null) autoFocus.value = !it.hasFocus }) {
            // The click only acts if the tab captured at composition is still current, which
            // ignores clicks made against a stale tab.
            TopBar(tab, tabFocus, updates > 0, replyDot || wishSeenDot, { if (shown == tab) show(watchlist, autoFocus, tabState, refocusState, it, true) }) { bar.tab = it }
        }
    }

    val entry = stack.lastOrNull()
    CompositionLocalProvider(LocalAutoFocus provides autoFocus, LocalFocusRescue provides rescue) {
        Box(
            Modifier.fillMaxSize()
                .onFocusChanged { net.has = it.hasFocus ; if (!it.hasFocus) { net.job?.cancel() ; net.job = scope.launch { withFrameNanos { } ; net.catching = true ; requester.requestFocus() } } }
                .onPreviewKeyEvent {
                    // A D-pad key while no real target holds focus takes focus back instead of getting lost
                    if (it.type == KeyDown && it.key in NET_KEYS && (!net.has || net.onCatcher)) {
                        rescueFocus(rescue, autoFocus, stack, tabFocus, tabState)
                        true
                    } else false
                }
        ) {
            // 1dp focus catcher that holds focus while nothing else does
            Box(Modifier.size(1.dp).focusRequester(requester).focusProperties { canFocus = net.catching }.onFocusChanged { net.onCatcher = it.isFocused ; if (!it.isFocused) net.catching = false }.focusTarget())

            // A forced update replaces the whole UI with the gate; only an Optional state opens
            // the dialog.
            if (upgrade != null && us is UpdateState.Forced) {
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
                    }) { CompositionLocalProvider(LocalNavUp provides tabFocus.getValue(tab)) { navContent(holder, tab, deps, animations, topBar, library, watchlist, nav, bar, tabFocus, autoFocus) } }
                } else CompositionLocalProvider(LocalViewModelStoreOwner provides entry) { entryContent(holder, entry, deps, animations, nav) }
                // Rendered last so it paints above whichever page opened it
                if (upgrade != null) UpdateDialog(upgrade)
            }
        }
    }
}
