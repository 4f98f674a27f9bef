/*
 * Builds the TV home screen: a full-screen backdrop, a hero area with the top bar and slide
 * buttons, an optional preview of the focused poster, and a vertical list of horizontal shelf
 * rows. HomeScreen collects state, preview and hero index from HomeViewModel and passes them down.
 * Shelf cards report focus back through the shared currentFocus pair and register refocus
 * callbacks in shelfFirst, which the lost-focus handler uses to put focus back on a shelf or the
 * hero. The topRow index is set when a card gains focus and reset to 0 when the hero gains
 * focus. It drives a SideEffect that scrolls the shelf list so that row sits at the top. While a
 * preview is shown, the hero is lifted off screen with zero height, so the preview and shelves
 * move up.
 */
package com.alrelia.tv.ui.home

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.AlignmentLine
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.alrelia.tv.core.api.Home
import com.alrelia.tv.core.api.HomeShelf
import com.alrelia.tv.core.api.Media
import com.alrelia.tv.core.api.MediaDetail
import com.alrelia.tv.core.api.Resource
import com.alrelia.tv.core.display.badgeText
import com.alrelia.tv.core.display.mediaFacts
import com.alrelia.tv.core.display.parseTint
import com.alrelia.tv.core.display.ratingText
import com.alrelia.tv.session.WatchStore
import com.alrelia.tv.ui.components.*
import com.alrelia.tv.ui.theme.TvColor
import com.alrelia.tv.ui.theme.TvSpace
import com.alrelia.tv.ui.theme.TvText
import com.alrelia.tv.ui.transfer.TransferEntry
import com.alrelia.tv.ui.transfer.VersionSheet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Duration in milliseconds of the backdrop crossfade, passed to tween.
 */
private const val BACKDROP_FADE_MS = 300
/**
 * Fraction of the column height the hero fills when a slide is shown; for example, 0.78 of a 1080
 * px column gives about 842 px, and the shelves get the rest.
 */
private const val HERO_SHARE = 0.78f
/**
 * Fraction of the column height the poster preview fills; the hero has zero height at that time,
 * so the shelves get the remaining 47% through their weight.
 */
private const val PREVIEW_SHARE = 0.53f
/**
 * Rank shelves use narrower posters because each card is led by its large number.
 */
private val RankPosterWidth = 100.dp
private val RowPosterWidth = 120.dp

/** Home screen: backdrop, hero, poster preview and shelves. */
@Composable
fun HomeScreen(
    vm: HomeViewModel,
    imageUrl: (String?, String) -> String,
    topBar: @Composable () -> Unit,
    watch: WatchStore,
    crossfade: Boolean,
    onOpen: (Media) -> Unit,
    onShelf: (Map<String, String>) -> Unit,
    onTransfer: (MediaDetail, Resource, Int?) -> Unit,
    onSignIn: () -> Unit,
) {
    // Each collectAsState read recomposes the screen whenever the model emits a new value.
    val state = vm.state.collectAsState().value
    val preview = vm.preview.collectAsState().value
    // The slide index may fall outside the hero list; the media lookup below falls back to the
    // first slide.
    val heroIndex = vm.heroIndex.collectAsState().value
    // Index of the shelf row kept at the top of the list; reset when the hero gains focus.
    val topRow = rememberSaveable { mutableIntStateOf(0) }

    // Keyed on the model so recomposition doesn't restart the launches.
    LaunchedEffect(vm) { vm.load() }
    // The collector below lives as long as vm, so it reads the latest onSignIn through this holder
    // instead of restarting when the callback changes.
    val nowSignIn by rememberUpdatedState(onSignIn)
    LaunchedEffect(vm) { vm.needSignIn.collect { nowSignIn() } }
    // When the screen leaves composition, the model's preview is cleared.
    DisposableEffect(vm) {
        onDispose { vm.clearPreview() }
    }
    // An open version sheet is dismissed when the screen leaves composition.
    DisposableEffect(vm) { HomeScreenEntryDisposeResult(vm) }
    // Null while loading or failed, so home is null and neither shelves nor a preview are shown.
    val ready = state as? HomeViewModel.State.Ready
    val home = ready?.home

    // The hero shows the selected slide, falling back to the first one.
    val media = home?.hero?.getOrNull(heroIndex) ?: home?.hero?.firstOrNull()
    // A poster preview only applies once Home is loaded.
    val previewMedia = preview.takeIf { home != null }

    // Requester of the hero's first button.
    val heroFirst = remember { FocusRequester() }
    // Last focused shelf card: shelf key and item index (-1 for the more tile).
    val currentFocus = remember { mutableStateOf<Pair<String, Int>?>(null) }
    // Per-shelf callbacks that bring focus back to a shelf's first card.
    val shelfFirst = remember { HashMap<String, () -> Unit>() }
    // The lambda below is remembered once, so it reads home through this holder to see the latest
    // shelves.
    val currentHome = rememberUpdatedState(home)
    // When focus is lost, return it to the last focused shelf if it still exists, else to the hero.
    val nowReturnFocus = remember(vm, currentHome, shelfFirst) {
        {
            // Does nothing when vm.focus reports a remembered focus; otherwise it picks a shelf or
            // the hero.
            if (!vm.focus.focusRemembered()) {
                // The last focused shelf only counts when the key on vm.focus names a poster or
                // more tile, matching the "poster-" and "more-" keys the cards register; a hero
                // key such as "hero-watch" sends focus to the hero.
                val shelfKey = currentFocus.value?.first.takeIf {
                    val key = vm.focus.key; key != null &&
                        (key.startsWith("poster-") || key.startsWith("more-"))
                }
                // Example: the last card was on a shelf that a reload removed, or whose row is no
                // longer composed, so no callback is found and focus goes to the hero's first
                // button.
                val rebind = shelfKey
                    ?.takeIf { key -> currentHome.value?.shelves?.any { it.key == key } == true }
                    ?.let(shelfFirst::get)
                if (rebind != null) rebind() else heroFirst.tryFocus()
            }
        }
    }
    Box(Modifier.fillMaxSize().refocusWhenLost(nowReturnFocus)) {
        // Backdrop behind everything; nothing is drawn without a media.
        BackdropLayer(media = previewMedia ?: media, imageUrl = imageUrl, crossfade = crossfade)

        Column(Modifier.fillMaxSize()) {
            // True only while a loaded Home has a preview; the hero is then lifted away and the
            // preview takes its place.
            val hasOverlay = previewMedia != null
            // Remembered so HeroArea gets the same lambda on every recomposition.
            val resetTopRow = remember(topRow) {
                { topRow.intValue = 0 }
            }
            HeroArea(
                model = vm,
                state = state,
                media = media,
                heroIndex = heroIndex,
                hasOverlay = hasOverlay,
                topBar = topBar,
                store = watch,
                crossfade = crossfade,
                heroFirst = heroFirst,
                onPickFirst = resetTopRow,
                onOpen = onOpen,
                onTransfer = onTransfer,
            )
            // Preview of the focused poster.
            if (previewMedia != null) {
                // Sits between the lifted hero and the shelves, so the shelves move up below it.
                Preview(previewMedia)
            }
            // Shelves appear only once Home is ready; weight gives them whatever height the hero
            // or preview leaves.
            if (home != null) {
                // Shelves fill the remaining height.
                Shelves(
                    home = home,
                    model = vm,
                    imageUrl = imageUrl,
                    topRow = topRow.intValue,
                    onRow = { row -> topRow.intValue = row },
                    hasPreview = hasOverlay,
                    currentFocus = currentFocus,
                    shelfFirst = shelfFirst,
                    onOpen = onOpen,
                    onShelf = onShelf,
                    modifier = Modifier.weight(1f),
                )
            }
        }

        // Drawn last so the sheet covers the whole screen.
        VersionSheet(vm.entry, onTransfer)
    }
}

/** Full-screen backdrop of the given media; crossfades between images when enabled. */
@Composable
private fun BackdropLayer(
    media: Media?,
    imageUrl: (String?, String) -> String,
    crossfade: Boolean,
) {
    // Returns without drawing when there is no media, so nothing covers the screen's background.
    val media = media ?: return
    // Requests the backdrop at the "w1280" size; an empty url (no image) becomes null.
    val url = imageUrl(media.backdropPath, "w1280").ifEmpty { null }
    // A tint that doesn't parse falls back to the theme's default tint.
    val tint = parseTint(media.tint)?.let { Color(it) } ?: TvColor.defaultTint
    // As a data class, Art compares by url and tint, so a recomposition with the same image does
    // not start a new fade.
    val art = Art(url, tint)
    if (crossfade) {
        Crossfade(
            targetState = art,
            modifier = Modifier.fillMaxSize(),
            animationSpec = tween(BACKDROP_FADE_MS),
            label = "backdrop",
        ) { a -> Backdrop(imageUrl = a.url, color = a.tint, modifier = Modifier.fillMaxSize()) }
    } else {
        // Without crossfade, a new image replaces the old one at once.
        Backdrop(imageUrl = art.url, color = art.tint, modifier = Modifier.fillMaxSize())
    }
}

/** Backdrop url and tint, the crossfade's target. */
private data class Art(
    /** 海报图 URL；没有时为 null。 */
    val url: String?,
    /** 主色调。 */
    val tint: Color,
)

/**
 * When [away], lays the content out with zero height and shifts it up by its own height,
 * so it leaves the screen; otherwise lays it out unchanged.
 */
private fun Modifier.liftedAway(away: Boolean): Modifier = layout { measurable, constraints ->
    val p = measurable.measure(constraints)
    /**
     * A zero height lets the siblings below start at the top, and placing at minus the height
     * draws the content above its slot; for example, an 842 px hero takes no space and is drawn
     * from -842 to 0. The content is still measured and composed.
     */
    if (away) layout(p.width, 0) { p.place(0, -p.height) }
    else layout(p.width, p.height) { p.place(0, 0) }
}

/** Top bar plus the hero, or the loading, error or empty message for the current state. */
@Composable
private fun HeroArea(
    model: HomeViewModel,
    state: HomeViewModel.State,
    media: Media?,
    heroIndex: Int,
    hasOverlay: Boolean,
    topBar: @Composable () -> Unit,
    store: WatchStore,
    crossfade: Boolean,
    heroFirst: FocusRequester,
    onPickFirst: () -> Unit,
    onOpen: (Media) -> Unit,
    onTransfer: (MediaDetail, Resource, Int?) -> Unit,
) {
    // True while any control in the hero holds focus.
    var focused by remember { mutableStateOf(false) }
    // The hero only counts as active while no transfer entry is open.
    val entryState = model.entry.state.collectAsState().value
    // Example: a hero button has focus but a transfer entry is in progress, so the state is not
    // Idle and the hero is reported inactive.
    val heroActive = focused && entryState == TransferEntry.State.Idle
    // Reports hero activity to the model and turns it off on dispose.
    DisposableEffect(model, heroActive, crossfade) {
        // Keyed on heroActive and crossfade, so each change first runs the previous onDispose
        // (reporting false) and then reports the new value.
        model.heroActive(heroActive, crossfade)
        HeroAreaDisposeResult(model, crossfade)
    }

    // Full height until Home is loaded; the hero share when a media is shown.
    val ready = state as? HomeViewModel.State.Ready
    // Loading or failed fills the screen with the message; a loaded Home without a slide keeps
    // natural height; otherwise the hero share applies.
    val heightModifier = when {
        ready == null -> Modifier.fillMaxHeight()
        media == null -> Modifier
        else -> Modifier.fillMaxHeight(HERO_SHARE)
    }
    // hasFocus is true when any child holds focus, so focusing any hero button reports the hero to
    // the model and scrolls the shelves back to row 0.
    Column(
        Modifier.liftedAway(hasOverlay)
            .fillMaxWidth()
            .then(heightModifier)
            .onFocusChanged { focused = it.hasFocus; if (it.hasFocus) { model.focusHero(); onPickFirst() } },
    ) {
        topBar()
        when (state) {
            // While loading, only the top bar and this message are shown.
            HomeViewModel.State.Loading -> Message("正在加载…", Modifier.padding(horizontal = TvSpace.safeH))
            is HomeViewModel.State.Failed -> ErrorRetry(state.message, model::load, Modifier.padding(horizontal = TvSpace.safeH), true)
            is HomeViewModel.State.Ready ->
                if (media != null) {
                    // Pushes the hero block to the bottom of the hero area, above the shelves.
                    Spacer(Modifier.weight(1f))
                    HeroBlock(model, state.home, media, heroIndex, store, heroFirst, onOpen, onTransfer)
                } else if (state.home.shelves.isEmpty()) {
                    EmptyChannel()
                }
        }
    }
}

/** Shown when Home has neither hero nor shelves. */
@Composable
private fun EmptyChannel() {
    Message("暂时没有可转存的片", Modifier.padding(horizontal = TvSpace.safeH, vertical = 16.dp))
    // Nothing here is focusable, so auto-focus goes up to the tab row.
    val navUp = LocalNavUp.current
    // Focus moves up only when the LocalAutoFocus flag is set and a nav-up requester is provided;
    // keyed on Unit, it runs once each time this enters composition.
    val autoFocus = LocalAutoFocus.current
    LaunchedEffect(Unit) {
        if (autoFocus.value) navUp?.tryFocus()
    }
}

/** Hero copy (title, facts), transfer/watch/detail buttons, watch error and slide dots. */
@Composable
private fun HeroBlock(
    model: HomeViewModel,
    home: Home,
    media: Media,
    index: Int,
    store: WatchStore,
    heroFirst: FocusRequester,
    onOpen: (Media) -> Unit,
    onTransfer: (MediaDetail, Resource, Int?) -> Unit,
) {
    // The watch list may be null before it loads, and then the button shows "想看".
    val list = store.list.collectAsState().value
    val inList = list?.items?.any { it.media.id == media.id } == true
    // A failure is shown only when it belongs to the slide on screen; switching slides hides it.
    val failure = model.watchFailure.collectAsState().value
        ?.takeIf { it.mediaId == media.id }

    Column(
        Modifier.padding(start = TvSpace.safeH, end = TvSpace.safeH, bottom = 22.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Column(Modifier.widthIn(max = 560.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(media.title, style = TvText.heroTitle, overflow = TextOverflow.Ellipsis, maxLines = 1)
            Facts(media)
        }

        val entryFirst = Modifier.entersAt(heroFirst)
        Row(entryFirst, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The first button holds heroFirst, which is what the lost-focus handler and entersAt
            // target; Left here goes to the previous slide instead of moving focus.
            TvButton(
                "转存",
                { model.entry.start(media.id, onTransfer = onTransfer) },
                Modifier.testTag("hero-transfer").focusRequester(heroFirst).remembered(model.focus, "hero-transfer", first = true)
                    .upToTab()
                    .onKeyDown(Key.DirectionLeft) { model.prevHero() },
                TvIcons.download,
            )
            // The label and icon follow the watch list, and the same button both adds and removes
            // the media.
            TvButton(
                if (inList) "✓ 已想看" else "想看",
                { model.toggleWatch(store, media) },
                Modifier.testTag("hero-watch").remembered(model.focus, "hero-watch").upToTab(),
                if (inList) null else TvIcons.plus,
            )
            // Right on the last button goes to the next slide; the key is consumed, so focus stays
            // on this button.
            TvButton(
                "详情",
                { onOpen(media) },
                Modifier.testTag("hero-detail").remembered(model.focus, "hero-detail").upToTab()
                    .onKeyDown(Key.DirectionRight) { model.nextHero() },
                TvIcons.info,
            )
        }
        failure?.let {
            Text(it.message, color = TvColor.danger, style = TvText.meta)
        }

        // The dots follow the index passed in, which may differ from the slide shown when that
        // index is out of range.
        Dots(home.hero.size, index)
    }
}

/** Runs [run] on key-down of [key] and consumes both the down and up events of that key. */
private fun Modifier.onKeyDown(key: Key, run: () -> Unit): Modifier = onPreviewKeyEvent {
    // Other keys return false and pass through; the key-up of the matched key is also consumed, so
    // focus never acts on that key from this element.
    when {
        it.key != key -> false
        it.type == KeyEventType.KeyDown -> { run(); true }
        else -> true
    }
}

/** Facts line, rating with quality badge, and up to two lines of overview. */
@Composable
private fun Facts(media: Media) {
    // Each of the three parts is shown only when its text is non-empty.
    val meta = mediaFacts(media)
    if (meta.isNotEmpty()) {
        Text(
            meta,
            style = TvText.meta,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
    val rating = ratingText(media)
    val badge = badgeText(media.badge)
    // A row appears when there is a rating or a badge; the star only shows with a rating.
    if (rating.isNotEmpty() || badge.isNotEmpty()) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (rating.isNotEmpty()) Text("★ $rating", style = TvText.meta.copy(fontWeight = FontWeight.Bold), color = TvColor.gold)
            QualityBadge(badge)
        }
    }
    if (media.overview.isNotEmpty()) {
        Text(media.overview, style = TvText.meta, color = TvColor.ink, overflow = TextOverflow.Ellipsis, maxLines = 2)
    }
}

/** Slide indicator: one dot per hero slide, the current one wide and gold. Hidden below two slides. */
@Composable
private fun Dots(count: Int, index: Int) {
    // Example: with one slide there is nothing to switch, so no dots are drawn.
    if (count < 2) return
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Example: index 2 of 4 draws the third dot 16 dp wide in gold and the others 6 dp wide in
        // ink.
        repeat(count) { i ->
            val active = i == index
            Box(
                Modifier.size(width = if (active) 16.dp else 6.dp, height = 6.dp)
                    .background(if (active) TvColor.gold else TvColor.ink45, RoundedCornerShape(3.dp)),
            )
        }
    }
}

/** Title and facts of the focused poster, in the upper part of the screen. */
@Composable
private fun Preview(media: Media) {
    // Takes the preview share of the column, leaving the rest to the shelves.
    Column(
        Modifier.fillMaxWidth().fillMaxHeight(PREVIEW_SHARE).testTag("preview").padding(start = TvSpace.safeH, top = 36.dp, end = TvSpace.safeH),
    ) {
        Column(Modifier.widthIn(max = 560.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(media.title, style = TvText.previewTitle, overflow = TextOverflow.Ellipsis, maxLines = 1)
            Facts(media)
        }
    }
}

/** Vertical list of shelf rows. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun Shelves(
    home: Home,
    model: HomeViewModel,
    imageUrl: (String?, String) -> String,
    topRow: Int,
    onRow: (Int) -> Unit,
    hasPreview: Boolean,
    currentFocus: MutableState<Pair<String, Int>?>,
    shelfFirst: MutableMap<String, () -> Unit>,
    onOpen: (Media) -> Unit,
    onShelf: (Map<String, String>) -> Unit,
    modifier: Modifier,
) {
    val list = rememberLazyListState()
    // Keep the selected shelf row at the top of the list.
    SideEffect {
        // Clamps the row index; for example, index 5 with 3 shelves scrolls to 2, and with no
        // shelves the upper bound is raised to 0 so coerceIn does not get an upper bound below 0.
        val target = topRow.coerceIn(0, (home.shelves.size - 1).coerceAtLeast(0))
        // Requests a scroll only when the row isn't already exactly at the top, so repeated
        // compositions don't keep scrolling.
        if (list.firstVisibleItemIndex != target || list.firstVisibleItemScrollOffset != 0) {
            list.requestScrollToItem(target)
        }
    }
    // Rows keep the safe margin clear when bringing a card into view.
    val safeMargin = with(LocalDensity.current) { TvSpace.safeH.toPx() }
    // Rebuilt only when the safe margin in pixels changes, for example on a density change.
    val keepClear = remember(safeMargin) { KeepClear(safeMargin) }
    // The column doesn't scroll to reveal focused children; it follows the row index instead.
    CompositionLocalProvider(LocalBringIntoViewSpec provides StayPut) {
        LazyColumn(
            modifier.fillMaxWidth(),
            state = list,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Keyed by shelf key, so each row keeps its scroll state and registration when shelves
            // are reordered.
            itemsIndexed(home.shelves, key = { _, s -> s.key }) { i, shelf ->
                // Bring-into-view scrolling within the row's content follows [keepClear].
                CompositionLocalProvider(LocalBringIntoViewSpec provides keepClear) {
                    // When the home has no hero, the first shelf is the lead row
                    val leadRow = home.hero.isEmpty() && i == 0
                    // Remembered on onRow and i so ShelfRow gets the same callback object across
                    // recompositions; row 3's callback reports 3.
                    val onRowIdx = remember(onRow, i) { ShelfOnRowCallback(onRow, i) }
                    // hasPreview drives the position hints; every card focus moves this shelf's
                    // index to the top.
                    ShelfRow(shelf, model, imageUrl, hasPreview, currentFocus, shelfFirst, leadRow, onRowIdx, onOpen, onShelf)
                }
            }
            // Trailing item after the last shelf.
            item(key = 0) { }
        }
    }
}

/** One shelf: title, position of the focused card, and a row of posters ending in a more tile. */
@Composable
private fun ShelfRow(
    shelf: HomeShelf,
    model: HomeViewModel,
    imageUrl: (String?, String) -> String,
    showHints: Boolean,
    currentFocus: MutableState<Pair<String, Int>?>,
    shelfFirst: MutableMap<String, () -> Unit>,
    leadRow: Boolean,
    onFocusRow: () -> Unit,
    onOpen: (Media) -> Unit,
    onShelf: (Map<String, String>) -> Unit,
) {
    // A "rank" style switches to numbered, narrower posters with tighter spacing.
    val isRank = shelf.style == "rank"
    val cardWidth = if (isRank) RankPosterWidth else RowPosterWidth
    // derivedStateOf recomputes this shelf's focused index and triggers recomposition only when
    // that index changes, not when focus moves on other shelves.
    val here by remember(shelf.key) {
        derivedStateOf { currentFocus.value?.takeIf { it.first == shelf.key }?.second }
    }
    // Attached to the first card only, as the shelf's landing target.
    val firstLanding = remember { FocusRequester() }
    val row = Modifier.padding(horizontal = TvSpace.safeH)
    // Row scroll state, also used to return to the first card.
    val list = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // While composed, the shelf registers how to refocus its first card.
    DisposableEffect(shelf.key) {
        // Scrolls back to the first card before requesting focus, since a lazy row does not
        // compose a card that is far out of view.
        shelfFirst[shelf.key] = {
            scope.launch { HomeScreenShelfRowFocus(list, firstLanding).invoke(this) }
        }
        // Removing the entry on dispose stops the lost-focus handler from calling into a row that
        // is no longer composed.
        ShelfRowDisposable(shelfFirst, shelf)
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            row,
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                shelf.title, style = TvText.section,
                maxLines = 1,
            )
            // Position of the focused card, shown only with hints on.
            val position = here?.takeIf { it >= 0 }?.let { "${it + 1} / ${shelf.items.size}" }
            if (showHints && position != null) {
                Text(
                    position,
                    Modifier.padding(bottom = 3.dp),
                    style = TvText.caption,
                )
            }
        }

        // focusRestorer returns focus to the row's previously focused card when focus re-enters
        // the row.
        LazyRow(
            Modifier.focusRestorer(),
            state = list,
            contentPadding = PaddingValues(horizontal = TvSpace.safeH),
            horizontalArrangement = Arrangement.spacedBy(if (isRank) 10.dp else 14.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Keyed by media id, so focus and item state follow the media when the list changes.
            itemsIndexed(shelf.items, key = { _, m -> m.id }) { i, _ ->
                ShelfRowItem(
                    shelf.items, shelf, firstLanding, model, leadRow, currentFocus, onFocusRow,
                    imageUrl, isRank, onOpen, cardWidth, i,
                )
            }
            item(key = "more") {
                // Passing onFocusRow means that focusing the more tile also moves this shelf to the
                // top.
                More(shelf, cardWidth, model, currentFocus, onFocusRow, onShelf)
            }
        }
    }
}

/** Lays the content out so that it ends at its first baseline, or at its bottom without one. */
private fun Modifier.endingAtBaseline(): Modifier = layout { measurable, constraints ->
    val p = measurable.measure(constraints)
    // Example: text 60 px tall with its baseline at 48 is laid out 48 px tall, and any part below
    // the baseline is drawn outside the bounds.
    val height = p[FirstBaseline].takeIf { it != AlignmentLine.Unspecified } ?: p.height
    layout(p.width, height) { p.place(0, 0) }
}

/** Closing tile of a shelf; opens the shelf's full query. */
@Composable
private fun More(
    shelf: HomeShelf,
    width: Dp,
    model: HomeViewModel,
    currentFocus: MutableState<Pair<String, Int>?>,
    onFocusRow: () -> Unit,
    onShelf: (Map<String, String>) -> Unit,
) {
    // The same tag serves as the test tag and as the focus key, whose "more-" prefix the
    // lost-focus handler checks.
    val moreTag = "more-${shelf.key}"
    FocusTile(
        onClick = { onShelf(shelf.query) },
        modifier = Modifier.testTag(moreTag)
            .remembered(model.focus, moreTag)
            // Nothing lies right of the last tile.
            .focusProperties { right = FocusRequester.Cancel }
            .onFocusChanged { if (it.isFocused) { currentFocus.value = shelf.key to -1; onFocusRow() } }
            .width(width).aspectRatio(2f / 3f),
        shape = RoundedCornerShape(8.dp),
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The label is centered in a tile with the same width and 2:3 shape as the shelf's
            // posters.
            Text("更多", style = TvText.meta)
        }
    }
}

/*
 * Renders one poster of a shelf inside a lazy row, chosen by index. Its modifier chains a test
 * tag, the view model's focus memory and, on the first item only, the row's focus requester and
 * lock. It ends with a remembered focus-change handler built from the media, shared position
 * state, shelf and index. With rank on, a rank number sits beside the poster; otherwise the poster
 * stands alone.
 */
/** One poster within a home-shelf row. The first item takes the row's [firstPoster] requester. */
@Composable
private fun ShelfRowItem(
    items: List<Media>,
    shelf: HomeShelf,
    firstPoster: FocusRequester,
    vm: HomeViewModel,
    first: Boolean,
    currentFocus: MutableState<Pair<String, Int>?>,
    onFocusRow: () -> Unit,
    imageUrl: (String?, String) -> String,
    rank: Boolean,
    onOpen: (Media) -> Unit,
    width: Dp,
    i: Int,
) {
    val m = items[i]
    // The tag is unique per shelf and media: shelf key "new" and id 7 give "poster-new-7". It
    // is also passed to remembered with vm.focus.
    val tid = "poster-${shelf.key}-${m.id}"
    val focus = Modifier.testTag(tid)
        .then(if (i == 0) Modifier.focusRequester(firstPoster) else Modifier)
        .remembered(vm.focus, tid, first && i == 0)
        .then(if (i == 0) Modifier.focusProperties(ShelfRowFocusLock) else Modifier)
        .onFocusChanged(remember(vm, m, currentFocus, shelf, i, onFocusRow) {
            ShelfRowFocusChange(vm, m, currentFocus, shelf, i, onFocusRow)
        })
    val poster = imageUrl(m.posterPath, "w342")
    // A spacing of -14dp pulls the poster over the rank number. The number is 1-based, so
    // index 0 shows 1.
    if (rank) Row(
        horizontalArrangement = Arrangement.spacedBy((-14).dp), verticalAlignment = Alignment.Bottom,
    ) {
        RankNumber(i + 1, Modifier.endingAtBaseline())
        Poster(m, poster, { onOpen(m) }, width = width, modifier = focus)
    } else {
        Poster(m, poster, { onOpen(m) }, width = width, modifier = focus)
    }
}

/*
 * Reacts to focus changes on a poster, acting only when the poster gains focus and ignoring loss
 * of focus.
 */
private class ShelfRowFocusChange(
    private val vm: HomeViewModel,
    private val media: Media,
    private val currentFocus: MutableState<Pair<String, Int>?>,
    private val shelf: HomeShelf,
    private val index: Int,
    private val onFocusRow: () -> Unit,
) : (FocusState) -> Unit {
  override fun invoke(it: FocusState) {
    if (it.isFocused) {
      // The order is view model, then position, then onFocusRow, so the callback sees the new
      // position; for example, index 2 on a shelf stores (shelf.key, 2).
      vm.focusPoster(media); currentFocus.value = shelf.key to index; onFocusRow()
    }
  }
}

/*
 * A single shared instance serves as a focusProperties block, and setting left to Cancel stops a
 * left-key focus move.
 */
/** Blocks focus from moving to the left. */
private object ShelfRowFocusLock : (FocusProperties) -> Unit {
  override fun invoke(focusProperties: FocusProperties) {
    focusProperties.left = FocusRequester.Cancel
  }
}

/*
 * Resets a shelf row so focus lands on its first poster even after the row was scrolled.
 */
/** Scrolls the row back to its start, waits one frame, then focuses the first poster. */
private class HomeScreenShelfRowFocus(private val rowState: LazyListState, private val firstPoster: FocusRequester) {
  suspend fun invoke(scope: CoroutineScope) {
    // Index 0 with offset 0 puts the first item flush at the row's start.
    rowState.scrollToItem(0, 0)
    // Waiting one frame lets the scrolled row lay out its first item, so the poster's requester is
    // attached before tryFocus runs.
    withFrameNanos { }
    firstPoster.tryFocus()
  }
}

/*
 * A cleanup result for a shelf row's disposable effect that drops that shelf's start callback from
 * the shared map.
 */
/** Removes the shelf's entry from [starts] when the row leaves composition. */
private class ShelfRowDisposable(
    private val starts: MutableMap<String, () -> Unit>,
    private val shelf: HomeShelf,
) : DisposableEffectResult {
    override fun dispose() {
        starts.remove(shelf.key)
    }
}

/*
 * Binds a fixed row index to a row callback as a no-argument function.
 */
/** Reports row [i] to [onRow]. */
private class ShelfOnRowCallback(
    private val onRow: (Int) -> Unit,
    private val i: Int,
) : () -> Unit {
    override fun invoke() = onRow(i)
}

/*
 * Marks the hero inactive on disposal, forwarding the captured animations flag to the view model.
 */
private class HeroAreaDisposeResult(
    private val vm: HomeViewModel,
    private val animations: Boolean,
) : DisposableEffectResult {
  override fun dispose() {
    vm.heroActive(false, animations)
  }
}

/*
 * Holds only the view model; dispose runs once per effect run, whether the screen leaves
 * composition or the effect's keys change.
 */
/** Dismisses the view model's entry state when the home screen leaves composition. */
private class HomeScreenEntryDisposeResult(private val vm: HomeViewModel) : DisposableEffectResult {
  override fun dispose() = vm.entry.dismiss()
}
