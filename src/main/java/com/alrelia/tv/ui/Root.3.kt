/*
 * Picks and wires the screen for the selected tab of the TV app. Every callback leads to the
 * shared Nav object: it either opens a Page or switches to the library with parsed filters. View
 * models come from the Compose viewModel store under fixed keys, so each screen keeps its state
 * while the user switches tabs. The library and watchlist models are passed in by the caller and
 * not created here.
 */
package com.alrelia.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.alrelia.tv.core.api.Media
import com.alrelia.tv.core.api.MediaDetail
import com.alrelia.tv.core.api.Resource
import com.alrelia.tv.core.catalogue.parseFilters
import com.alrelia.tv.core.update.UpdateState
import com.alrelia.tv.ui.account.AccountScreen
import com.alrelia.tv.ui.account.AccountViewModel
import com.alrelia.tv.ui.home.HomeScreen
import com.alrelia.tv.ui.home.HomeViewModel
import com.alrelia.tv.ui.library.LibraryScreen
import com.alrelia.tv.ui.library.LibraryViewModel
import com.alrelia.tv.ui.search.SearchScreen
import com.alrelia.tv.ui.search.SearchViewModel
import com.alrelia.tv.ui.watchlist.WatchlistScreen
import com.alrelia.tv.ui.watchlist.WatchlistViewModel
import kotlinx.coroutines.launch

/**
 * The content of one tab, with its callbacks wired to [nav]. The when is exhaustive over the enum [Tab],
 * so a new tab without a branch here is rejected by the compiler.
 */
@Composable
private fun TabContent(
    tab: Tab,
    deps: Deps,
    compact: Boolean,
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
    val openTransfer = { detail: MediaDetail, resource: Resource, episode: Int ->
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
            HomeScreen(model, poster, inset, deps.watch, compact,
                openDetail, { nav.library(parseFilters(it, libraryModel.year)) }, openTransfer, nav.signIn)
        }
        Tab.Search -> {
            val model = viewModel<SearchViewModel>(key = "search") {
                // The netdisk value is wrapped in a suspend lambda, so it is read each time the
                // model calls it rather than once at construction.
                SearchViewModel(deps.platform, deps.store, suspend { deps.netdisk })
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
            model = libraryModel,
            poster = poster,
            inset = inset,
            signedIn = deps.session.session.collectAsState().value != null,
            openSignIn = nav.signIn,
            openDetail = openDetail,
        )
        Tab.Watchlist -> WatchlistScreen(
            model = watchlistModel,
            poster = poster,
            inset = inset,
            openDetail = openDetail,
            openTransfer = openTransfer,
            openSignIn = nav.signIn,
        )
        Tab.Account -> {
            val update = deps.updates
            // This is false when no update service exists or the state is anything other than
            // UpdateState.Optional.
            val available = update?.state?.collectAsState()?.value is UpdateState.Optional
            // This scope is tied to the composition, so a check launched from the about action is
            // cancelled when this screen leaves.
            val scope = rememberCoroutineScope()
            // Check for updates again whenever this screen resumes, for as long as it is shown.
            if (update != null) {
                val lifecycle = LocalLifecycleOwner.current.lifecycle
                // Keyed on both values, so the observer is registered again if either changes. It
                // is removed on dispose, which ends the refreshes when the tab is left.
                DisposableEffect(update, lifecycle) {
                    val observer = LifecycleEventObserver { _, event ->
                        if (event == Lifecycle.Event.ON_RESUME) update.refresh()
                    }
                    lifecycle.addObserver(observer)
                    onDispose { lifecycle.removeObserver(observer) }
                }
            }
            val model = viewModel<AccountViewModel>(key = "account") {
                AccountViewModel(deps.platform, deps.netdisk, deps.session, deps.store)
            }
            // The about action opens the update dialog when an update is known and otherwise runs
            // a fresh check. It does nothing when no update service exists.
            AccountScreen(
                model = model,
                session = deps.session,
                inset = inset,
                openSignIn = nav.signIn,
                openRecords = { nav.open(Page.Records()) },
                openReports = { nav.open(Page.Reports) },
                openWishes = { nav.open(Page.Wishes) },
                openNetdisk = { nav.open(Page.Netdisk(false)) },
                openDefaultFolder = { nav.open(Page.DefaultFolder) },
                openVip = { nav.open(Page.Vip) },
                reportBadge = deps.reportDot.dot.collectAsState().value,
                wishBadge = deps.wishDot.dot.collectAsState().value,
                version = if (available) "0.3.1 \u00b7 \u6709\u65b0\u7248\u672c" else "0.3.1",
                updateAvailable = available,
                aboutResult = update?.aboutResult?.collectAsState()?.value,
                onAbout = { update?.let { if (available) it.openDialog() else scope.launch { it.check() } } },
            )
        }
    }
}
